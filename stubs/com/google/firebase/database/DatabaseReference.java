// Stand-in for com.google.firebase.database.DatabaseReference: a path in the in-memory
// FirebaseDatabase stand-in. Task results are posted to the main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    /** pathString may hold several levels, e.g. "a/b". */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** Replaces each listed child (keys may be paths); a null value removes that child. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return database.write(path, new HashMap<>(update));
    }

    public Task<Void> removeValue() {
        Map<String, Object> remove = new HashMap<>();
        remove.put("", null);
        return database.write(path, remove);
    }
}
