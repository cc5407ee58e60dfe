package com.elderia.arges.client;

/** Stand-in for the face server's client: the server refused the call. */
public class ServerException extends Exception {

    public enum Error {
        NotFound,
        DuplicateCode
    }

    private final Error error;

    public ServerException(Error error, String message) {
        super(message);
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
