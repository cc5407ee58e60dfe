package com.elderia.arges.client;

/** Stand-in for the face server's client: the client could not do the call (no server reached). */
public class ClientException extends Exception {

    public ClientException(String message) {
        super(message);
    }
}
