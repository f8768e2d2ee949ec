// Stand-in for com.google.firebase.firestore.ListenerRegistration, returned by
// DocumentReference.addSnapshotListener of the in-memory FirebaseFirestore stand-in.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** The listener gets no more events. */
    void remove();
}
