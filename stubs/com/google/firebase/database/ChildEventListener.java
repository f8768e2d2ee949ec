// Stand-in for com.google.firebase.database.ChildEventListener, called by the in-memory
// FirebaseDatabase stand-in (onChildMoved is never called: it keeps no custom ordering).
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
