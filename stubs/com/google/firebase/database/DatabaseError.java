// Stand-in for com.google.firebase.database.DatabaseError. The in-memory FirebaseDatabase stand-in
// never cancels a listener, so none is ever made; the type exists for the listener signatures.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
