// Stand-in for com.google.firebase.firestore.SetOptions, used with the in-memory FirebaseFirestore
// stand-in. Only merge() exists: DocumentReference.set always merges.
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
