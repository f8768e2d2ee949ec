// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException: the error the in-memory
// FirebaseFirestore stand-in reports while a test has it offline.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
