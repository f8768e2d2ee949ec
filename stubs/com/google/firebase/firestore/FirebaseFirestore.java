// Stand-in for com.google.firebase.firestore.FirebaseFirestore (the real library is not available
// here). Documents are kept in memory; results and snapshot events are posted to the main thread.
// It starts holding the one document that only the app's maker writes on the server:
// fastCampaign/stream = {versionCode: 265}, the app's own versionCode.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path ("collection/id") -> stored fields. */
    final Map<String, Map<String, Object>> documents = new HashMap<>();
    /** Document path -> snapshot listeners. */
    final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();
    boolean offline;

    private FirebaseFirestore() {
        Map<String, Object> stream = new HashMap<>();
        stream.put("versionCode", 265L);
        documents.put("fastCampaign/stream", stream);
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** Test hook: back to the server's one document; drops every listener, clears offline. */
    public static synchronized void resetForTests() {
        instance = null;
    }

    /**
     * Test hook: while offline, every get() and set() fails with a FirebaseFirestoreException and
     * every snapshot listener added gets that error once (and is not kept). Listeners added
     * before are left alone.
     */
    public static void setOfflineForTests(boolean offline) {
        getInstance().offline = offline;
    }

    List<EventListener<DocumentSnapshot>> listenersOf(String path) {
        return listeners.computeIfAbsent(path, k -> new ArrayList<>());
    }

    static FirebaseFirestoreException offlineError() {
        return new FirebaseFirestoreException("Failed to reach the server because the client is offline.");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
