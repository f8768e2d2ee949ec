/*
 * Plays one promoted YouTube campaign video and pays its coin reward once the viewer has watched
 * the required length. onCreate wires the views, then loadCampaign reads the campaign from the
 * Realtime Database, may bump its impression counters through Firestore, and starts the embedded
 * player. The database callback and the player's onReady can finish in either order, and whichever
 * comes second loads the video. Player progress reveals the reward button once the duration
 * passes, and onSubscribeClicked credits the balance and, for subscribe campaigns, hands off to
 * YouTube. The "watched" preference string records flags by appending markers that later checks
 * find with contains.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VideoActivity extends AppCompatActivity {

    // ================== FIRESTORE ==================
    FirebaseFirestore firestore;

    // ================== PRESENTATION FLAGS ==================
    private boolean viewsOnly = true;
    /**
     * Set in onPostCreate, before the user can tap, and decides whether the subscribe link targets
     * the YouTube app package directly.
     */
    private boolean youtubeAppInstalled = false;

    // ================== VIDEO STATE ==================
    int rewardOffer = 0;
    /**
     * Stays empty until the campaign loads, and onReady skips loading while it is empty.
     */
    String videoId = "";

    /**
     * Starts as the campaign's configured seconds and may shrink to the real video length minus
     * one in onVideoDuration.
     */
    private double videoDuration;
    /**
     * Holds the last reported playback position; its truncated value becomes the t= offset in the
     * subscribe link.
     */
    private double watchedSeconds = 0.0;

    // ================== IMPRESSIONS ==================
    double maxImpressions = 0.0;
    /**
     * maxImpressions and currentImpressions hold the Firestore "over" and "impressions" values
     * read in updateImpressions.
     */
    double currentImpressions = 0.0;

    // ================== UI COMPONENTS ==================
    private LinearLayout promoContainer;
    private FrameLayout overlayHolder;
    private Button subscribeButton;
    private YouTubePlayerView playerView;
    /**
     * Stays null until onReady fires, and the campaign callback only loads the video directly when
     * it is set.
     */
    private YouTubePlayer readyPlayer;

    private TextView timeText;
    private ProgressBar progressBar;
    private ProgressBar loadingBar;
    private TextView rewardText;

    // ================== INTERNAL ==================
    private SharedPreferences prefs;
    /**
     * Root Realtime Database reference, which updateImpressions uses to write the campaign's
     * impression value.
     */
    private DatabaseReference database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);

        // Both clients are created before loadCampaign, because its callbacks and the impression
        // update use them.
        firestore = FirebaseFirestore.getInstance();
        database = FirebaseDatabase.getInstance().getReference();

        setupViews();
        loadCampaign();
    }

    private void setupViews() {

        Toolbar toolbar = findViewById(R.id._toolbar);
        setSupportActionBar(toolbar);
        // requireNonNull fails at once if the theme provides no action bar after
        // setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Routing the up arrow through the back dispatcher makes it reach the same callback that
        // finishes the activity.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        promoContainer = findViewById(R.id.linear6);
        overlayHolder = findViewById(R.id.holder);
        subscribeButton = findViewById(R.id.subscribe);
        playerView = findViewById(R.id.youtube1);

        timeText = findViewById(R.id.time);
        progressBar = findViewById(R.id.progressbar1);
        loadingBar = findViewById(R.id.p13);
        rewardText = findViewById(R.id.coins);

        ImageView closePromo = findViewById(R.id.imageview1);

        // The single "watched" string holds appended markers: "closed", "redirect" and every
        // rewarded video id.
        prefs = getSharedPreferences("watched", MODE_PRIVATE);

        closePromo.setOnClickListener(this::onPromoClosed);
    }

    // ================= LOAD CAMPAIGN =================
    @SuppressLint({"HardwareIds", "UseCompatLoadingForDrawables", "SetTextI18n"})
    private void loadCampaign() {

        // Stays hidden until playback passes the required duration in onCurrentSecond.
        subscribeButton.setVisibility(View.GONE);

        ViewStyler.styleCardBackground(7,7,7,7,"#ffffff",0,"#ffffff",3, promoContainer);
        ViewStyler.styleCardBackground(7,7,7,7,"#e53935",0,"#ffffff",3, subscribeButton);

        DatabaseReference campaignRef =
                FirebaseDatabase.getInstance().getReference().child("CampTangaza");

        String id = getIntent().getStringExtra("campaign_id");
        // A missing campaign_id extra throws here, before any database call.
        Objects.requireNonNull(id);

        campaignRef.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    // offer must be an integer string and duration a decimal string; a missing
                    // child or a bad format throws inside this callback.
                    rewardOffer = Integer.parseInt(Objects.requireNonNull(snapshot.child("offer").getValue()).toString());
                    videoDuration = Double.parseDouble(Objects.requireNonNull(snapshot.child("duration").getValue()).toString());

                    // Drops a trailing ".0", so a duration of 30.0 shows as "30".
                    timeText.setText(String.valueOf(videoDuration).replace(".0",""));
                    rewardText.setText(String.valueOf(rewardOffer));

                    progressBar.setMax((int) videoDuration);
                    videoId = Objects.requireNonNull(snapshot.child("video_id").getValue()).toString();
                    // If the player is already ready, the video loads now; otherwise onReady loads
                    // it once it fires.
                    if (readyPlayer != null) {
                        readyPlayer.loadVideo(videoId, 0f);
                    }

                    // Only the exact value "yes" makes a watch-only campaign; any other value asks
                    // the viewer to subscribe.
                    if (Objects.requireNonNull(snapshot.child("views_only").getValue()).toString().equals("yes")) {
                        subscribeButton.setText("RECEIVE COINS");
                        setTitle("Watch only");
                        viewsOnly = true;
                    } else {
                        subscribeButton.setText("SUBSCRIBE");
                        setTitle("Watch and subscribe");
                        viewsOnly = false;
                    }

                } else {
                    // A missing campaign and a cancelled read both end the screen with a toast.
                    ViewStyler.showToast(getApplicationContext(), "An error occurred");
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                ViewStyler.showToast(getApplicationContext(), "An error occurred");
                finish();
            }
        });

        // Update impressions if required
        boolean sendImpressions = Objects.equals(getIntent().getStringExtra("send"), "true");

        // Impressions are counted only when the caller passes the extra "send" with the value
        // "true".
        if (sendImpressions) {
            firestore.collection(MessageDialogs.adminAccountName)
                    .document(Objects.requireNonNull(getIntent().getStringExtra("campaign_id")))
                    .get()
                    .addOnCompleteListener(this::updateImpressions);
        }

        progressBar.setProgressDrawable(getDrawable(R.drawable.progress));

        IFramePlayerOptions options =
                new IFramePlayerOptions.Builder()
                        .controls(0)
                        .rel(0)
                        .ivLoadPolicy(1)
                        .ccLoadPolicy(1)
                        .fullscreen(0)
                        .modestBranding(0)
                        .build();

        // Registering the view as a lifecycle observer lets the player follow the activity's
        // lifecycle; onDestroy still releases it.
        getLifecycle().addObserver(playerView);

        playerView.initialize(new AbstractYouTubePlayerListener() {

            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                loadingBar.setVisibility(View.GONE);
                readyPlayer = youTubePlayer;
                if (!videoId.isEmpty()) {
                    youTubePlayer.loadVideo(videoId, 0f);
                }
            }

            @Override
            public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float second) {

                // This only shortens the target. A video shorter than the configured duration sets
                // it one second before the video's end, e.g. configured 60 with a 45-second video
                // gives 44; a longer video keeps 60.
                if (second < videoDuration) {

                    videoDuration = second - 1;
                    progressBar.setMax((int) videoDuration);
                }
            }

            @Override
            public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float second) {

                watchedSeconds = second;

                // Shows the remaining whole seconds, truncated, so at duration 30 and position
                // 12.6 it shows 17.
                timeText.setText(String.valueOf((long)(videoDuration - watchedSeconds)));
                progressBar.setProgress((int) second);

                // The test is strictly greater, so with duration 30 the button appears on the
                // first report past 30, e.g. 30.2, and the overlay is removed.
                if (second > videoDuration) {

                    subscribeButton.setVisibility(View.VISIBLE);
                    timeText.setText("0");
                    overlayHolder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {

                // Any player error closes the screen.
                loadingBar.setVisibility(View.GONE);
                ViewStyler.showToast(getApplicationContext(), "An error occurred");
                finish();
            }

        }, true, options);

        subscribeButton.setOnClickListener(this::onSubscribeClicked);

        // Back press
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void onNavigationClick(View v){
        getOnBackPressedDispatcher().onBackPressed();
    }

    private void onPromoClosed(View v) {
        // Appends rather than replaces, so the other markers and video ids survive; onPostCreate
        // hides the promo on later visits when "closed" is present.
        prefs.edit().putString("watched", prefs.getString("watched","").concat("closed")).apply();
        promoContainer.setVisibility(View.GONE);
    }

    /**
     * Reads the campaign's Firestore document and writes the next impression value into the
     * campaign node in the Realtime Database. A failed task or an absent document writes nothing.
     */
    private void updateImpressions(Task<DocumentSnapshot> task) {

        if (task.isSuccessful()) {

            DocumentSnapshot document = task.getResult();

            if (document.exists()) {

                Map<String, Object> data = document.getData();

                maxImpressions = Double.parseDouble(Objects.requireNonNull(data.get("over")).toString());
                currentImpressions = Double.parseDouble(Objects.requireNonNull(data.get("impressions")).toString());

                Map<String, Object> update = new HashMap<>();

                // Once the cap is reached, the stored value is pinned at the cap plus one and the
                // Firestore counter stops growing. With over 100 and impressions 100 it writes
                // 101; with over 100 and impressions 40 it writes 41 and increments Firestore by
                // one.
                if (maxImpressions <= currentImpressions) {

                    update.put("impressions", maxImpressions + 1);

                } else {

                    update.put("impressions", currentImpressions + 1);

                    Map<String, Object> count = new HashMap<>();
                    // A server-side increment with merge adds to whatever is stored, so concurrent
                    // viewers are not lost and other fields stay untouched.
                    count.put("impressions", FieldValue.increment(1L));
                    firestore.collection(MessageDialogs.adminAccountName)
                            .document(Objects.requireNonNull(getIntent().getStringExtra("campaign_id")))
                            .set(count, SetOptions.merge());
                }

                database.child("CampTangaza")
                        .child(Objects.requireNonNull(getIntent().getStringExtra("campaign_id")))
                        .updateChildren(update);
            }
        }
    }

    // ================= SUBSCRIBE CLICK =================
    private void launchRedirect(AlertDialog dialog, Intent otherAppIntent, View v){
        // The dialog is dismissed before the YouTube intent starts and the activity finishes, so
        // it is not left attached to a closing activity.
        dialog.dismiss();
        startActivity(otherAppIntent);
        overridePendingTransition(0,0);
        finish();
    }
    /**
     * Credits the reward and, for subscribe campaigns, opens the video on YouTube. The first
     * redirect goes through a confirmation dialog; later ones open directly.
     */
    private void onSubscribeClicked(View v) {

        // Appending the id records that this video was rewarded on this device.
        prefs.edit().putString("watched", prefs.getString("watched","").concat(videoId)).apply();

        Map<String, Object> rewardUpdate = new HashMap<>();
        // The balance is keyed by the device's ANDROID_ID in the same collection and raised
        // server-side by rewardOffer. The write is issued before any redirect, and its result is
        // not awaited.
        rewardUpdate.put(ViewStyler.balanceField, FieldValue.increment(rewardOffer));

        firestore.collection(MessageDialogs.adminAccountName)
                .document(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))
                .set(rewardUpdate, SetOptions.merge());

        // Handle YouTube intent
        if (!viewsOnly) {

            Intent youtubeIntent = new Intent();
            youtubeIntent.setAction(Intent.ACTION_VIEW);
            // The t= parameter resumes near the watched point, e.g. 42.7 seconds gives t=42.
            youtubeIntent.setData(Uri.parse("https://youtu.be/" + videoId + "?t=" + (long) watchedSeconds));

            if (youtubeAppInstalled) {
                youtubeIntent.setPackage("com.google.android.youtube");
            }

            // The "redirect" marker makes the confirmation dialog a once-per-install step.
            boolean openedBefore = prefs.getString("watched", "").contains("redirect");

            if (!openedBefore) {

                // The marker is set before the dialog shows, so closing the app at this point
                // still skips the dialog next time.
                prefs.edit().putString("watched",prefs.getString("watched","").concat("redirect")).apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dialog = builder.create();

                View view = this.getLayoutInflater().inflate(R.layout.confirmsub, null);
                dialog.setView(view);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Button subscribe = view.findViewById(R.id.redirect);

                ViewStyler.styleCardBackground(15,15,15,15,"#FFFFFF", 0,"#000000", 6, view.findViewById(R.id.prtlt));
                ViewStyler.styleRippleBackground(subscribe,"#000000","#bdbdbd",9, 0,"#000000");

                subscribe.setOnClickListener(subscribeButtonView -> launchRedirect(dialog, youtubeIntent, subscribeButtonView));

                try {
                    dialog.show();
                }catch (Exception ignore){}
                // Back presses and outside taps cannot dismiss the dialog, so its button is the
                // only way out.
                dialog.setCancelable(false);
                // Returning here keeps the activity alive behind the dialog, and launchRedirect
                // finishes it later.
                return;
            }

            startActivity(youtubeIntent);
            overridePendingTransition(0,0);
        }

        // Reached for watch-only campaigns and for repeat redirects.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The title "Share" is also what onOptionsItemSelected matches, so both must change
        // together.
        MenuItem shareItem = menu.add("Share");
        shareItem.setIcon(R.drawable.ic_share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player view when the activity goes away.
        playerView.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (Objects.requireNonNull(item.getTitle()).toString().equals("Share")) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Shares the bare short link; before the campaign loads, videoId is empty and the link
            // carries no id.
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://youtu.be/" + videoId);
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, "UT Promoter"));

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, so prefs from setupViews is already set; a "closed" marker from an
        // earlier visit hides the promo at once.
        if (prefs.getString("watched","").contains("closed")) {
            promoContainer.setVisibility(View.GONE);
        }

        youtubeAppInstalled = ViewStyler.isPackageEnabled(getApplicationContext(), "com.google.android.youtube");
    }
}
