/*
 * Initializes Firebase, then merges an empty map into the Firestore document named by this
 * device's ANDROID_ID in the MessageDialogs.adminAccountName collection. The merge creates the
 * document when it is missing and leaves existing fields untouched. ChannelActivity opens only
 * after that write completes.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;

/**
 * The launcher: makes sure this device's account document exists, then opens the home screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * ANDROID_ID is read deliberately as the account key, so the lint warning about hardware ids
     * is suppressed.
     */
    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        // addOnCompleteListener fires on failure as well as success, so a rejected or offline
        // write still leads to the home screen.
        FirebaseFirestore.getInstance()
                .collection(MessageDialogs.adminAccountName)
                .document(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .set(new HashMap<String, Object>(), SetOptions.merge())
                .addOnCompleteListener(task -> {
                    startActivity(new Intent(getApplicationContext(), ChannelActivity.class));
                    // Finishing removes the launcher from the back stack, so pressing back on the
                    // home screen does not return to it.
                    finish();
                });
    }
}
