// Stand-in for com.google.firebase.firestore.ListenerRegistration, returned by
// DocumentReference.addSnapshotListener of the in-memory FirebaseFirestore stand-in. The app never
// removes a listener, so it has no members.
package com.google.firebase.firestore;

public interface ListenerRegistration {
}
