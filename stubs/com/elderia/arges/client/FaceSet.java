package com.elderia.arges.client;

import java.util.List;

/** Stand-in for the face server's client: the faces the server kept from a picture. */
public class FaceSet {

    /** One kept face. */
    public static class Item {
        private final String id;

        public Item(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private final List<Item> faces;

    public FaceSet(List<Item> faces) {
        this.faces = faces;
    }

    public List<Item> getFaces() {
        return faces;
    }
}
