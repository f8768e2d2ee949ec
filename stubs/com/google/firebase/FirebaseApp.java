// Stand-in for com.google.firebase.FirebaseApp (the real library is not available here).
// It needs no configuration and holds no data; the in-memory services do not depend on it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
