// Stand-in for com.google.firebase.database.DataSnapshot: a copy of one node of the in-memory
// FirebaseDatabase stand-in, taken when it was read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String segment : FirebaseDatabase.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            last = segment;
        }
        return new DataSnapshot(last, node);
    }

    /** Long, Double, String, Boolean, a HashMap of the children, or null. */
    public Object getValue() {
        return FirebaseDatabase.export(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        // No conversion is done, unlike the real method: the exported value is cast unchecked, so
        // a mismatched T fails only where the result is used.
        return (T) getValue();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map<?, ?> map) {
            for (String childKey : FirebaseDatabase.sortedKeys(map)) {
                children.add(new DataSnapshot(childKey, map.get(childKey)));
            }
        }
        return children;
    }
}
