/*
 * Admin screen that reads and edits account documents in two Firestore collections. One collection
 * is named by MessageDialogs.adminAccountName and keyed by the id typed into idRockstarField; the
 * other is named by ViewStyler.globalKey and keyed by idGlobalField. Each button goes through a
 * one-line click handler to a method that sends a request, and its listener fills a text view or
 * shows a toast. Bans and ban removals are merge writes, so fields not listed stay as they are.
 * Ending a campaign chains three steps: read the document, merge a new impressions value into it,
 * then copy that value to the Realtime Database.
 */
package com.belvaFen.Weist;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.FieldValue;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AdminCampaignActivity extends AppCompatActivity {
    /**
     * The text in these fields is read again on each click, so every request uses whatever id is
     * typed at that moment.
     */
    private EditText idRockstarField, idGlobalField;
    private Button fetchRockstarButton, banRockstarButton, removeBanRockstarButton, fetchGlobalButton, banGlobalButton, removeBanGlobalButton;
    private TextView dataRockstar, dataGlobal;
    private FirebaseAuth auth;
    FirebaseFirestore firestore;
    private Button endCampaignButton;
    private DatabaseReference databaseReference;
    /**
     * Keeps the last "over" value read by onOverLoaded between calls; it is only written there.
     */
    private double over;

    /**
     * Must run after setContentView, because findViewById can only find views once the admin
     * layout is inflated.
     */
    private void bind() {
        dataRockstar = findViewById(R.id.dataRockstar);
        fetchRockstarButton = findViewById(R.id.requestRockstar);
        banRockstarButton = findViewById(R.id.banRockstar);
        removeBanRockstarButton = findViewById(R.id.removeBanRockstar);
        dataGlobal = findViewById(R.id.dataGlobal);
        fetchGlobalButton = findViewById(R.id.requestGlobal);
        banGlobalButton = findViewById(R.id.banGlobal);
        removeBanGlobalButton = findViewById(R.id.removeBanGlobal);
        idGlobalField = findViewById(R.id.idGlobal);
        idRockstarField = findViewById(R.id.idRockstar);
        endCampaignButton = findViewById(R.id.endCampaign);

        fetchGlobalButton.setOnClickListener(this::onFetchGlobalClick);
        banGlobalButton.setOnClickListener(this::onBanGlobalClick);
        removeBanGlobalButton.setOnClickListener(this::onRemoveBanGlobalClick);
        fetchRockstarButton.setOnClickListener(this::onFetchRockstarClick);
        banRockstarButton.setOnClickListener(this::onBanRockstarClick);
        removeBanRockstarButton.setOnClickListener(this::onRemoveBanRockstarClick);
        endCampaignButton.setOnClickListener(this::onEndCampaignClick);
    }

    /**
     * Runs only after the merge write succeeded, then empties the local map that held the request
     * fields.
     */
    private void onBanGlobalSuccess(Map<String, Object> ban, Void unused) {
        ban.clear();
        ViewStyler.showToast(getApplicationContext(), "Banned globally");
    }

    private void onBanRockstarSuccess(Map<String, Object> ban, Void unused) {
        ban.clear();
        ViewStyler.showToast(getApplicationContext(), "Banned locally");
    }

    private void onFeedUpdated(Void a) {
        ViewStyler.showToast(getApplicationContext(), "Feed updated");
    }

    private void onFeedUpdateFailed(Exception e) {
        ViewStyler.showToast(getApplicationContext(), "Failed to update feed");
    }

    /**
     * Second stage of ending a campaign, reached only after the Firestore merge succeeded. The
     * same map is written to the Realtime Database under CampTangaza/<id>, with the id that the
     * first request read.
     */
    private void onEndCampaignSuccess(String id, Map<String, Object> m, Void unused) {
        // The toast appears before the Realtime Database write finishes; a failure there is
        // reported separately by onFeedUpdateFailed.
        ViewStyler.showToast(getApplicationContext(), "Ended campaign");
        // Update the campaign feed
        databaseReference
                .child("CampTangaza")
                .child(id)
                .updateChildren(m)
                .addOnSuccessListener(this::onFeedUpdated)
                .addOnFailureListener(this::onFeedUpdateFailed);
    }

    /**
     * Nothing is shown if the read fails or the document does not exist; only a document without
     * "over" gets a toast. For example, over 41.0 gives impressions 42.0, written with merge so
     * other fields stay. That same map m is then handed on, so the Realtime Database receives the
     * identical value.
     */
    private void onOverLoaded(String id, Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            DocumentSnapshot snapshot = task.getResult();
            if (snapshot.exists()) {
                Map<String, Object> data = snapshot.getData();
                dataRockstar.setText(data.toString());
                if (data.containsKey("over")) {
                    over = (Double) data.get("over");
                    Map<String, Object> m = new HashMap<>();
                    m.put("impressions", over + 1.0);
                    firestore
                            .collection(MessageDialogs.adminAccountName)
                            .document(id)
                            .set(m, SetOptions.merge())
                            .addOnSuccessListener(aVoid -> onEndCampaignSuccess(id, m, aVoid));
                } else {
                    ViewStyler.showToast(getApplicationContext(), "Over not available");
                }
            }
        }
    }

    private void onFetchGlobalClick(View v) {
        fetchGlobalData();
    }

    private void onBanGlobalClick(View v) {
        banGlobal();
    }

    private void onRemoveBanGlobalClick(View v) {
        removeBanGlobal();
    }

    private void onFetchRockstarClick(View v) {
        fetchRockstarData();
    }

    private void onBanRockstarClick(View v) {
        banRockstar();
    }

    private void onRemoveBanRockstarClick(View v) {
        removeBanRockstar();
    }

    private void onEndCampaignClick(View v) {
        endCampaign();
    }


    private void onRemoveBanGlobalSuccess(Map<String, Object> ban, Void unused) {
        ban.clear();
        ViewStyler.showToast(getApplicationContext(), "Removed banned globally");
    }

    private void onGlobalDataLoaded(Task<DocumentSnapshot> task) {
        DocumentSnapshot snapshot;

        if (task.isSuccessful()) {
            snapshot = task.getResult();
            if (snapshot.exists()) {

                Map<String, Object> data = snapshot.getData();
                dataGlobal.setText(data.toString());

            }
        }
    }

    /**
     * Besides showing the document, copies its "globalID" into idGlobalField so the global buttons
     * then act on the linked global document.
     */
    private void onRockstarDataLoaded(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            DocumentSnapshot snapshot = task.getResult();
            if (snapshot.exists()) {
                Map<String, Object> data = snapshot.getData();
                dataRockstar.setText(data.toString());
                if (data.containsKey("globalID")) {
                    // requireNonNull throws if the key exists but holds null.
                    idGlobalField.setText(Objects.requireNonNull(data.get("globalID")).toString());
                }
            }
        }
    }

    private void onRemoveBanRockstarSuccess(Map<String, Object> ban, Void unused) {
        ban.clear();
        ViewStyler.showToast(getApplicationContext(), "Removed ban locally");
    }

    void fetchRockstarData() {
        // Retrieve the Firestore document.
        firestore
                .collection(MessageDialogs.adminAccountName)
                .document(idRockstarField.getText().toString())
                .get()
                .addOnCompleteListener(this::onRockstarDataLoaded);
    }

    /**
     * Deletes the status and premium fields and sets mapesa to 0, leaving other fields of the
     * document untouched because of the merge.
     */
    void removeBanRockstar() {

        Map<String, Object> ban = new HashMap<>();
        ban.put("status", FieldValue.delete());
        ban.put("premium", FieldValue.delete());
        ban.put("mapesa", 0);
        firestore
                .collection(MessageDialogs.adminAccountName)
                .document(idRockstarField.getText().toString())
                .set(ban, SetOptions.merge())
                .addOnSuccessListener(unused -> onRemoveBanRockstarSuccess(ban, unused));
    }

    /**
     * Writes only the status message into the global collection; a later removeBanGlobal deletes
     * that field again.
     */
    void banGlobal() {
        String status = "Account error, contact us to get your account fixed.";
        Map<String, Object> ban = new HashMap<>();
        ban.put("status", status);
        firestore
                .collection(ViewStyler.globalKey)
                .document(idGlobalField.getText().toString())
                .set(ban, SetOptions.merge())
                .addOnSuccessListener(unused -> onBanGlobalSuccess(ban, unused));
    }

    /**
     * Same as banGlobal but on the local collection, with a different status message.
     */
    void banRockstar() {
        String status = "We have detected unusual activities in your account. You can no longer place campaigns, " +
                "contact us to get your account fixed now.";
        Map<String, Object> ban = new HashMap<>();
        ban.put("status", status);
        firestore
                .collection(MessageDialogs.adminAccountName)
                .document(idRockstarField.getText().toString())
                .set(ban, SetOptions.merge())
                .addOnSuccessListener(unused -> onBanRockstarSuccess(ban, unused));
    }

    /**
     * The id is captured once here and passed along the chain, so editing the field while the
     * requests run does not change which document is updated.
     */
    void endCampaign() {
        String id = idRockstarField.getText().toString();
        firestore
                .collection(MessageDialogs.adminAccountName)
                .document(id)
                .get()
                .addOnCompleteListener(task -> onOverLoaded(id, task));
    }

    /**
     * Undoes only the status field; unlike removeBanRockstar it does not touch premium or mapesa.
     */
    void removeBanGlobal() {

        Map<String, Object> ban = new HashMap<>();
        ban.put("status", FieldValue.delete());
        firestore
                .collection(ViewStyler.globalKey)
                .document(idGlobalField.getText().toString())
                .set(ban, SetOptions.merge())
                .addOnSuccessListener(unused -> onRemoveBanGlobalSuccess(ban, unused));
    }


    void fetchGlobalData() {
        // Retrieve the Firestore document.
        firestore
                .collection(ViewStyler.globalKey)
                .document(idGlobalField.getText().toString())
                .get()
                .addOnCompleteListener(this::onGlobalDataLoaded);
    }



    /**
     * onCreate is the "home" of this class, here the initial setup of fields and others will
     * occur, a few methods shall be invoked inside this method.
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.admin);
        // DB REALTIME
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // DB Auth
        auth = FirebaseAuth.getInstance();

        // Firestore
        firestore = FirebaseFirestore.getInstance();

        // Runs after firestore and databaseReference are assigned, so every click handler wired
        // here finds them set.
        bind();

        FirebaseApp.initializeApp(this);

        /**
         * Handles back button actions.
         */
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Back simply closes this screen.
                finish();

            }
        });

    }

}
