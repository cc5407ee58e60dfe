package com.elderia.arges.client;

/** Stand-in for the face server's client: who a face was recognised as, and how surely. */
public class RecognitionItem {

    private final Person person;
    private final float confidence;

    public RecognitionItem(Person person, float confidence) {
        this.person = person;
        this.confidence = confidence;
    }

    public Person getPerson() {
        return person;
    }

    public float getConfidence() {
        return confidence;
    }
}
