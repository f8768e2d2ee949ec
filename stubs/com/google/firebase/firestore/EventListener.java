// Stand-in for com.google.firebase.firestore.EventListener: receives snapshots from the in-memory
// FirebaseFirestore stand-in (value, or null and an error).
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
