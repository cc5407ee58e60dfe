package com.elderia.arges.client;

/** Stand-in for the face server's client: a person as the server keeps it. */
public class Person {

    private final String id;
    private final String name;
    private final String code;

    public Person(String id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
