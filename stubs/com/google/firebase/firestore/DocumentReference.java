// Stand-in for com.google.firebase.firestore.DocumentReference: reads and merges one document of
// the in-memory FirebaseFirestore stand-in. Values are stored as copies, numbers the way Firestore
// returns them (Integer/Long/Short/Byte as Long, Float/Double as Double).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        TaskCompletionSource<DocumentSnapshot> source = new TaskCompletionSource<>();
        synchronized (firestore) {
            if (firestore.offline) {
                FirebaseFirestoreException error = FirebaseFirestore.offlineError();
                FirebaseFirestore.post(() -> source.setException(error));
            } else {
                DocumentSnapshot snapshot = snapshot();
                FirebaseFirestore.post(() -> source.setResult(snapshot));
            }
        }
        return source.getTask();
    }

    /** Only SetOptions.merge() exists, so every set merges into the document (creating it). */
    public Task<Void> set(Object data, SetOptions options) {
        if (!(data instanceof Map) || options == null) {
            throw new IllegalArgumentException("set() takes a Map and SetOptions.merge()");
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (firestore) {
            if (firestore.offline) {
                FirebaseFirestoreException error = FirebaseFirestore.offlineError();
                FirebaseFirestore.post(() -> source.setException(error));
                return source.getTask();
            }
            merge(firestore.documents.computeIfAbsent(path, k -> new HashMap<>()), (Map<?, ?>) data);
            DocumentSnapshot snapshot = snapshot();
            for (EventListener<DocumentSnapshot> listener : firestore.listenersOf(path)) {
                FirebaseFirestore.post(() -> listener.onEvent(snapshot, null));
            }
            FirebaseFirestore.post(() -> source.setResult(null));
        }
        return source.getTask();
    }

    /** Fires once with the current state, then after each write to this document. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        synchronized (firestore) {
            if (firestore.offline) {
                FirebaseFirestoreException error = FirebaseFirestore.offlineError();
                FirebaseFirestore.post(() -> listener.onEvent(null, error));
            } else {
                firestore.listenersOf(path).add(listener);
                DocumentSnapshot snapshot = snapshot();
                FirebaseFirestore.post(() -> listener.onEvent(snapshot, null));
            }
        }
        return () -> {
            synchronized (firestore) {
                firestore.listenersOf(path).remove(listener);
            }
        };
    }

    private DocumentSnapshot snapshot() {
        Map<String, Object> fields = firestore.documents.get(path);
        return new DocumentSnapshot(fields == null ? null : copyMap(fields));
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<?, ?> data) {
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            Object current = target.get(key);
            if (value instanceof FieldValue fieldValue) {
                if (fieldValue.isDelete) {
                    target.remove(key);
                } else if (current instanceof Double d) {
                    target.put(key, d + fieldValue.incrementBy);
                } else if (current instanceof Long l) {
                    target.put(key, l + fieldValue.incrementBy);
                } else {
                    target.put(key, fieldValue.incrementBy);
                }
            } else if (value instanceof Map<?, ?> map) {
                Map<String, Object> nested = current instanceof Map ? (Map<String, Object>) current : new HashMap<>();
                merge(nested, map);
                target.put(key, nested);
            } else {
                target.put(key, copy(value));
            }
        }
    }

    static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            out.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return out;
    }

    private static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Map<?, ?> map) {
            return copyMap(map);
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object item : list) {
                out.add(copy(item));
            }
            return out;
        }
        return value;
    }
}
