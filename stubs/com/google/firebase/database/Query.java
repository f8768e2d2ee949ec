// Stand-in for com.google.firebase.database.Query (the base of DatabaseReference): listens to a
// node of the in-memory FirebaseDatabase stand-in. Events are posted to the main thread.
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** Calls onDataChange once, later, with the node as it is then. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(new DataSnapshot(key(), database.valueAt(path))));
    }

    /** onChildAdded for each existing child now, then added/changed/removed after each write. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        // Removes the listener at every path it was added to, not only at this query's path as the
        // real method does.
        database.removeChildListener(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }
}
