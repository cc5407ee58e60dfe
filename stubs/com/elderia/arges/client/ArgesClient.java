package com.elderia.arges.client;

import java.util.List;

/** Stand-in for the face server's client: the calls the app makes. */
public interface ArgesClient {

    /** Who in the group the face (a JPEG) is; NotFound when nobody. */
    RecognitionItem recognize(String group, byte[] jpeg) throws ClientException, ServerException;

    /** Who in the group the kept faces are; NotFound when nobody. */
    RecognitionItem recognize(String group, List<String> faceIds) throws ClientException, ServerException;

    /** Keeps the face of a picture for a later person. */
    FaceSet saveFace(byte[] jpeg, String tag) throws ClientException, ServerException;

    /** Finds and keeps the face of a picture. */
    FaceSet detectFace(byte[] jpeg, String tag) throws ClientException, ServerException;

    Person getPersonByCode(String code) throws ClientException, ServerException;

    Person createPerson(String name, String code, String portraitFaceId, List<String> faceIds, List<String> groupIds)
            throws ClientException, ServerException;

    Person updatePerson(String id, String name, String code, String portraitFaceId, List<String> faceIds,
            boolean replaceFaces) throws ClientException, ServerException;

    Group appendPersonToGroup(String group, List<String> personIds) throws ClientException, ServerException;

    /** The persons of the group whose face matches, most sure first. */
    List<RecognitionItem> search(String group, byte[] jpeg, int maxResults, float minConfidence, int maxFaces)
            throws ClientException, ServerException;
}
