// Stand-in for com.google.firebase.database.ValueEventListener, called by the in-memory
// FirebaseDatabase stand-in.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
