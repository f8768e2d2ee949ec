// Stand-in for com.google.firebase.database.FirebaseDatabase (the real Realtime Database is not
// available here). It keeps one tree of nodes in memory; listeners and task results are posted to
// the main thread. Whole numbers are stored as Long, others as Double; empty nodes do not exist.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Key order of the real service: integer keys first (by value), then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Object[]> childListeners = new ArrayList<>(); // {path, ChildEventListener}
    private boolean failNextWrite;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    /** Test hook: empties the tree and drops every listener and pending failure. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    /** Test hook: the next updateChildren() or removeValue() fails and writes nothing. */
    public static void failNextWriteForTests() {
        getInstance().failNextWrite = true;
    }

    synchronized Object valueAt(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return copy(node);
    }

    synchronized void addChildListener(String path, ChildEventListener listener) {
        childListeners.add(new Object[] {path, listener});
        fireChildEvents(listener, null, valueAt(path));
    }

    synchronized void removeChildListener(ChildEventListener listener) {
        childListeners.removeIf(registration -> registration[1] == listener);
    }

    /** Writes each value (null removes) at path/key, then tells the child listeners. */
    synchronized Task<Void> write(String path, Map<String, Object> values) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // A failed write here leaves the tree unchanged and raises no child events, unlike the
        // real client, which applies a write locally and raises events before the server rejects
        // it.
        if (failNextWrite) {
            failNextWrite = false;
            Exception error = new Exception("Firebase Database error: Permission denied");
            post(() -> source.setException(error));
            return source.getTask();
        }
        List<Object> before = new ArrayList<>();
        for (Object[] registration : childListeners) {
            before.add(valueAt((String) registration[0]));
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            root = put(root, segments(join(path, entry.getKey())), 0, copy(entry.getValue()));
        }
        for (int i = 0; i < childListeners.size(); i++) {
            Object[] registration = childListeners.get(i);
            fireChildEvents((ChildEventListener) registration[1], before.get(i), valueAt((String) registration[0]));
        }
        post(() -> source.setResult(null));
        return source.getTask();
    }

    private static void fireChildEvents(ChildEventListener listener, Object before, Object after) {
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
        Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : new HashMap<>();
        for (String key : sortedKeys(old)) {
            if (!now.containsKey(key)) {
                DataSnapshot snapshot = new DataSnapshot(key, old.get(key));
                post(() -> listener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (String key : sortedKeys(now)) {
            DataSnapshot snapshot = new DataSnapshot(key, now.get(key));
            String previousKey = previous;
            if (!old.containsKey(key)) {
                post(() -> listener.onChildAdded(snapshot, previousKey));
            } else if (!Objects.equals(old.get(key), now.get(key))) {
                post(() -> listener.onChildChanged(snapshot, previousKey));
            }
            previous = key;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> segments, int index, Object value) {
        if (index == segments.size()) return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        String key = segments.get(index);
        Object child = put(map.get(key), segments, index + 1, value);
        if (child == null) map.remove(key); else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    /** Copies a value into stored form: maps (lists become index-keyed maps), Long, Double, String, Boolean. */
    static Object copy(Object value) {
        if (value instanceof Map<?, ?> || value instanceof List<?>) {
            Map<String, Object> out = new HashMap<>();
            if (value instanceof List<?> list) {
                for (int i = 0; i < list.size(); i++) putIfPresent(out, String.valueOf(i), list.get(i));
            } else {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putIfPresent(out, String.valueOf(e.getKey()), e.getValue());
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        return value;
    }

    private static void putIfPresent(Map<String, Object> out, String key, Object value) {
        Object copied = copy(value);
        if (copied != null) out.put(key, copied);
    }

    /** Turns a stored value into what getValue() returns: a HashMap, or an ArrayList for keys 0..n-1. */
    static Object export(Object value) {
        if (!(value instanceof Map<?, ?> map)) return value;
        List<String> keys = sortedKeys(map);
        boolean isList = true;
        // Only keys exactly 0..n-1 give a list here; the real service also returns a list, with
        // nulls in the gaps, when more than half of the indexes up to the largest are present.
        for (int i = 0; i < keys.size(); i++) isList &= keys.get(i).equals(String.valueOf(i));
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (String key : keys) list.add(export(map.get(key)));
            return list;
        }
        HashMap<String, Object> out = new HashMap<>();
        for (String key : keys) out.put(key, export(map.get(key)));
        return out;
    }

    static List<String> sortedKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>();
        for (Object key : map.keySet()) keys.add((String) key);
        keys.sort(KEY_ORDER);
        return keys;
    }

    static String join(String base, String relative) {
        List<String> all = new ArrayList<>(segments(base));
        all.addAll(segments(relative));
        return String.join("/", all);
    }

    static List<String> segments(String path) {
        List<String> out = new ArrayList<>(Arrays.asList(path.split("/")));
        out.removeIf(String::isEmpty);
        return out;
    }

    private static Integer asInt(String key) {
        try {
            int value = Integer.parseInt(key);
            return String.valueOf(value).equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
