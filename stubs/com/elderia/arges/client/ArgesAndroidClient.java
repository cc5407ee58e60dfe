package com.elderia.arges.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the face server and its client, which can't be had here: a small server kept in
 * memory, one per endpoint. It keeps faces and persons by code and group, refuses a duplicate
 * code and answers NotFound. Face matching is what no served package does: a face is recognised
 * when it is the same picture as one kept for a person (confidence 1); else there is no match.
 */
public class ArgesAndroidClient implements ArgesClient {

    private static final Map<String, Server> servers = new HashMap<String, Server>();

    private static final class Record {
        String name;
        String code;
        final List<String> faces = new ArrayList<String>();
        final Set<String> groups = new HashSet<String>();
    }

    private static final class Server {
        final Map<String, byte[]> faces = new HashMap<String, byte[]>();
        final Map<String, Record> persons = new HashMap<String, Record>();
        int lastId;
    }

    private final Server server;

    /** The endpoint must be an http or https address, and the key and secret given. */
    public ArgesAndroidClient(String endpoint, String keyId, String secret) throws ClientException {
        if (endpoint == null || !endpoint.matches("https?://[^/\\s]+.*") || keyId == null || keyId.isEmpty()
                || secret == null || secret.isEmpty()) {
            throw new ClientException("no face server at " + endpoint);
        }
        synchronized (servers) {
            Server known = servers.get(endpoint);
            if (known == null) {
                known = new Server();
                servers.put(endpoint, known);
            }
            server = known;
        }
    }

    private static Person person(String id, Record record) {
        return new Person(id, record.name, record.code);
    }

    private Map.Entry<String, Record> match(String group, List<byte[]> pictures) {
        for (Map.Entry<String, Record> entry : server.persons.entrySet()) {
            if (!entry.getValue().groups.contains(group)) {
                continue;
            }
            for (String faceId : entry.getValue().faces) {
                for (byte[] picture : pictures) {
                    if (Arrays.equals(server.faces.get(faceId), picture)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    private RecognitionItem recognizeAny(String group, List<byte[]> pictures) throws ServerException {
        Map.Entry<String, Record> found = match(group, pictures);
        if (found == null) {
            throw new ServerException(ServerException.Error.NotFound, "nobody in " + group);
        }
        return new RecognitionItem(person(found.getKey(), found.getValue()), 1f);
    }

    @Override
    public RecognitionItem recognize(String group, byte[] jpeg) throws ServerException {
        synchronized (server) {
            return recognizeAny(group, Collections.singletonList(jpeg));
        }
    }

    @Override
    public RecognitionItem recognize(String group, List<String> faceIds) throws ServerException {
        synchronized (server) {
            List<byte[]> pictures = new ArrayList<byte[]>();
            for (String faceId : faceIds) {
                pictures.add(server.faces.get(faceId));
            }
            return recognizeAny(group, pictures);
        }
    }

    @Override
    public FaceSet saveFace(byte[] jpeg, String tag) {
        synchronized (server) {
            String id = "face-" + ++server.lastId;
            server.faces.put(id, jpeg);
            return new FaceSet(Collections.singletonList(new FaceSet.Item(id)));
        }
    }

    @Override
    public FaceSet detectFace(byte[] jpeg, String tag) {
        return saveFace(jpeg, tag);
    }

    private Map.Entry<String, Record> byCode(String code) {
        for (Map.Entry<String, Record> entry : server.persons.entrySet()) {
            if (entry.getValue().code.equals(code)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public Person getPersonByCode(String code) throws ServerException {
        synchronized (server) {
            Map.Entry<String, Record> found = byCode(code);
            if (found == null) {
                throw new ServerException(ServerException.Error.NotFound, "no person " + code);
            }
            return person(found.getKey(), found.getValue());
        }
    }

    @Override
    public Person createPerson(String name, String code, String portraitFaceId, List<String> faceIds,
            List<String> groupIds) throws ServerException {
        synchronized (server) {
            if (byCode(code) != null) {
                throw new ServerException(ServerException.Error.DuplicateCode, "code " + code + " is taken");
            }
            Record record = new Record();
            record.name = name;
            record.code = code;
            record.faces.addAll(faceIds);
            record.groups.addAll(groupIds);
            String id = "person-" + ++server.lastId;
            server.persons.put(id, record);
            return person(id, record);
        }
    }

    @Override
    public Person updatePerson(String id, String name, String code, String portraitFaceId, List<String> faceIds,
            boolean replaceFaces) throws ServerException {
        synchronized (server) {
            Record record = server.persons.get(id);
            if (record == null) {
                throw new ServerException(ServerException.Error.NotFound, "no person " + id);
            }
            Map.Entry<String, Record> holder = byCode(code);
            if (holder != null && !holder.getKey().equals(id)) {
                throw new ServerException(ServerException.Error.DuplicateCode, "code " + code + " is taken");
            }
            record.name = name;
            record.code = code;
            if (replaceFaces) {
                record.faces.clear();
            }
            record.faces.addAll(faceIds);
            return person(id, record);
        }
    }

    @Override
    public Group appendPersonToGroup(String group, List<String> personIds) throws ServerException {
        synchronized (server) {
            for (String id : personIds) {
                Record record = server.persons.get(id);
                if (record == null) {
                    throw new ServerException(ServerException.Error.NotFound, "no person " + id);
                }
                record.groups.add(group);
            }
            return new Group(group, group);
        }
    }

    @Override
    public List<RecognitionItem> search(String group, byte[] jpeg, int maxResults, float minConfidence, int maxFaces) {
        synchronized (server) {
            Map.Entry<String, Record> found = match(group, Collections.singletonList(jpeg));
            List<RecognitionItem> items = new ArrayList<RecognitionItem>();
            if (found != null && maxResults > 0 && minConfidence <= 1f) {
                items.add(new RecognitionItem(person(found.getKey(), found.getValue()), 1f));
            }
            return items;
        }
    }
}
