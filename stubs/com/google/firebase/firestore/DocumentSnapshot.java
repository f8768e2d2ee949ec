// Stand-in for com.google.firebase.firestore.DocumentSnapshot: a copy of one document of the
// in-memory FirebaseFirestore stand-in, taken when it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A fresh copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : DocumentReference.copyMap(data);
    }
}
