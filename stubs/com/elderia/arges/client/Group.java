package com.elderia.arges.client;

/** Stand-in for the face server's client: a group of persons. */
public class Group {

    private final String id;
    private final String name;

    public Group(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
