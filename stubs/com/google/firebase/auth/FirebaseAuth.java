// Stand-in for com.google.firebase.auth.FirebaseAuth (the real sign-in service is not available
// here). It keeps the signed-in user in memory: nobody is signed in until a test signs one in.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Works without initializeApp, whereas the real getInstance throws IllegalStateException when
     * the default FirebaseApp is not initialized.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Test hook: signs a user in. photoUrl may be null. */
    public void signInForTests(String displayName, String email, String photoUrl) {
        currentUser = new FirebaseUser(displayName, email, photoUrl);
    }

    /** Test hook: forgets all state (signs out). */
    public static synchronized void resetForTests() {
        instance = null;
    }
}
