/*
 * Reads the shared "stream" document that describes a promoted video and decides what the home
 * screen shows. If the stored versionCode is higher than the installed one, it opens a store
 * prompt that cannot be dismissed. Otherwise, once per activity instance, it either tells the
 * owner their promotion is live or counts an impression and opens a bottom sheet with an embedded
 * player. WatchProgressListener runs the countdown inside that sheet, and onWatchClicked grants
 * the reward, records the video as watched and sends the viewer to YouTube. All shared state lives
 * on the owning ChannelActivity.
 */
package com.belvaFen.Weist;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class CampaignCompleteListener implements OnCompleteListener<DocumentSnapshot> {

    @Override
    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
        // A failed read or a missing document ends here with nothing shown and no retry, and
        // premiumNotified is left unchanged so a later call can still offer the video.
        if (task.isSuccessful()) {
            DocumentSnapshot _doc = task.getResult();
            if (_doc.exists()) {
                final Map<String, Object> m = _doc.getData();

                // versionCode may arrive from Firestore as a Long or a Double, so it is turned
                // into text and parsed as a double before the comparison; a missing key throws out
                // of the callback. For example, stored 42 against installed 41 gives 42.0 > 41.0,
                // so the update prompt wins and no video is offered. The showAlert flags (false,
                // false, true) hide the dismiss icon and make the button open the store listing.
                if (Double.parseDouble(Objects.requireNonNull(m.get("versionCode")).toString()) > activity.appVersionCode) {
                    // App requires update
                    activity.showAlert(
                            "Update available",
                            "Install the latest version of ClipBoost and explore new features now.",
                            "Install now",
                            activity.playStoreUrl,
                            false,
                            false,
                            true
                    );
                } else {
                    // The flag is checked and set before any network work, so the sheet or toast
                    // appears at most once per activity instance even though loadCampaigns, and
                    // with it this listener, can run on every onStart. It is set even when VideoID
                    // is absent, so a stream filled in later is not offered until the activity is
                    // recreated.
                    if (!activity.premiumNotified) {
                        activity.premiumNotified = true;
                        // A VideoID key marks that a video is currently promoted; without it the
                        // screen is left unchanged.
                        if (m.containsKey("VideoID")) {
                            // A campaignID equal to this device's ANDROID_ID means the promotion
                            // belongs to the current user, who is never asked to watch their own
                            // video.
                            if (Objects.requireNonNull(m.get("campaignID")).toString().equals(activity.deviceId)) {
                                // Campaign is mine, show started message
                                Toast toast = Toast.makeText(activity.getApplicationContext(), "Your Premium campaign is live", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                // pushTag is later sent as the "PUSH" extra to CreateActivity,
                                // FastActivity, FaqActivity and ContactActivity.
                                activity.pushTag = Objects.requireNonNull(m.get("campaignID")).toString();

                                Map<String, Object> streamImpressionCount = new HashMap<>();
                                // FieldValue.increment with SetOptions.merge adds 1 on the server
                                // without overwriting other fields, so viewers writing at the same
                                // moment do not lose counts.
                                streamImpressionCount.put("fastImpressions", FieldValue.increment(1L));
                                // The sheet opens only from the success listener of this write, so
                                // a device whose write fails never sees the video.
                                activity.firestore.collection(_FAST_STORE).document("stream")
                                        .set(streamImpressionCount, SetOptions.merge())
                                        .addOnSuccessListener(v -> onVideoSessionStarted(m, v));
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Owning activity; this class reads and changes its package-private fields (prefs, firestore,
     * deviceId, premiumNotified, pushTag, watchSeconds) directly, so it is only meaningful while
     * that activity is alive.
     */
    final ChannelActivity activity;

    CampaignCompleteListener(ChannelActivity currentActivity) {
        activity = currentActivity;
    }

    /**
     * The View argument only matches the click-listener shape and is not used.
     */
    private static void dismissBottomSheet(BottomSheetDialog bottomSheetDialog, View view) {
        bottomSheetDialog.dismiss();
    }

    /**
     * Runs after the stream-wide counter write succeeded; the Void argument carries nothing. It
     * then raises the per-campaign counter and opens the watch sheet unless the video is already
     * recorded as watched or the activity is closing.
     */
    private void onVideoSessionStarted(Map m, Void _res) {
        // Count the impression on the campaign
        final Map<String, Object> impressionCount = new HashMap<>();
        impressionCount.put("fastImpressions", FieldValue.increment(1L));
        // This counter write has no listener, so a failure here is not reported and the sheet is
        // still shown.
        activity.firestore.collection(MessageDialogs.adminAccountName).document(Objects.requireNonNull(m.get("campaignID")).toString())
                .set(impressionCount, SetOptions.merge());

        // Avoid showing content we've already watched
        String watched = activity.prefs.getString("watched", "");
        // watched is one concatenated string of video ids plus markers such as "redirect" and
        // "rated", so this is a substring test rather than an exact match. The isFinishing check
        // keeps a dialog from being attached to an activity that is closing.
        if (!watched.contains(Objects.requireNonNull(m.get("VideoID")).toString()) && !activity.isFinishing()) {
            // Show the video in a bottom sheet
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
            View sheetView = activity.getLayoutInflater().inflate(com.belvaFen.Weist.R.layout.chan, null);
            bottomSheetDialog.setContentView(sheetView);
            // design_bottom_sheet is the Material container around the content; making it
            // transparent lets the inflated layout's own background show instead of the default
            // sheet background.
            Objects.requireNonNull(bottomSheetDialog.getWindow()).findViewById(com.belvaFen.Weist.R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            bottomSheetDialog.getWindow().getAttributes().windowAnimations = com.belvaFen.Weist.R.style.FadeAnimation;
            bottomSheetDialog.show();
            // Set after show, this still applies: back presses and outside touches no longer close
            // the sheet, leaving the dismiss icon and the redirect as the only ways out.
            bottomSheetDialog.setCancelable(false);

            // Find views
            TextView select = sheetView.findViewById(com.belvaFen.Weist.R.id.chan_select);
            TextView vis = sheetView.findViewById(com.belvaFen.Weist.R.id.chan_vis);
            LinearLayout video_holder = sheetView.findViewById(com.belvaFen.Weist.R.id.chan_linear);
            LinearLayout vis_holder = sheetView.findViewById(com.belvaFen.Weist.R.id.chan_inv);
            LinearLayout vis_holder2 = sheetView.findViewById(R.id.vis);
            ImageView dismiss = sheetView.findViewById(com.belvaFen.Weist.R.id.chan_dismiss);
            YouTubePlayerView playerView = sheetView.findViewById(com.belvaFen.Weist.R.id.youtube1);
            ProgressBar progressBar = sheetView.findViewById(R.id.chan_progressbar);

            ProgressBar p13 = sheetView.findViewById(R.id.p13);
            TextView time = sheetView.findViewById(R.id.time);
            TextView txt = sheetView.findViewById(R.id.textview2);

            // Show holders
            FrameLayout time_holder = sheetView.findViewById(R.id.time_holder);

            // Modify views
            ViewStyler.styleCardBackground(15, 15, 0, 0, "#FFFFFF", 0,
                    "#000000", 10, video_holder);

            ViewStyler.styleCardBackground(90, 90, 90, 90, "#ffffff", 1, "#ffffff", 7, dismiss);

            ViewStyler.styleRippleBackground(select, "#e53935", "#50000000", 6, 0, "#d50000");

            vis.setElevation(10);

            ViewStyler.styleRippleBackground(vis, "#000000", "#30ffffff", 10, 0, "#50000000");

            // The R.id.vis block starts hidden; toggleInfoLayouts swaps it in when vis is tapped.
            vis_holder2.setVisibility(View.GONE);

            progressBar.setProgressDrawable(activity.getDrawable(R.drawable.progress));

            // Assign listeners
            vis.setOnClickListener(_view_ -> toggleInfoLayouts(vis_holder2, vis_holder, _view_));

            dismiss.setOnClickListener(view -> dismissBottomSheet(bottomSheetDialog, view));

            // Youtube api
            IFramePlayerOptions playerOptions =
                    new IFramePlayerOptions.Builder().controls(0).rel(0).ivLoadPolicy(1).ccLoadPolicy(1).fullscreen(0).modestBranding(0).build();
            // The player options hide on-screen controls, related videos and the fullscreen
            // button. Registering the player as a lifecycle observer ties it to the activity's
            // lifecycle, and the dismiss listener below removes it again and releases the player
            // so a closed sheet does not keep playing or hold on to the activity.
            activity.getLifecycle().addObserver(playerView);
            bottomSheetDialog.setOnDismissListener(dialog -> {
                activity.getLifecycle().removeObserver(playerView);
                playerView.release();
            });
            // WatchProgressListener receives this listener so it can reach activity.watchSeconds;
            // it reveals select and hides time_holder once playback passes that threshold.
            playerView.initialize(new WatchProgressListener(
                    this,
                    m,
                    p13,
                    txt,
                    progressBar,
                    time,
                    select,
                    time_holder
            ), true, playerOptions);

            // The text in time at the moment of the tap becomes the t= start offset of the YouTube
            // link.
            select.setOnClickListener(view -> onWatchClicked(m, time, bottomSheetDialog, view));
        }
    }

    /**
     * Both dialogs are dismissed before the launch so neither stays attached when the other app
     * opens; overridePendingTransition(0, 0) removes the transition animation.
     */
    private void onRedirectConfirmed(BottomSheetDialog bottomSheetDialog, AlertDialog dialog, Intent _intent, View _view_) {
        bottomSheetDialog.dismiss();
        dialog.dismiss();
        activity.startActivity(_intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * The reward and the watched-list update are written on the tap itself, before and independent
     * of any redirect or confirmation.
     */
    private void onWatchClicked(Map m, TextView time, BottomSheetDialog bottomSheetDialog, View view) {
        // Reward 800 coins
        Map<String, Object> watch = new HashMap<>();
        // balanceField is incremented by 800 on the user's own document; merge creates the field
        // or document if missing.
        watch.put(ViewStyler.balanceField, FieldValue.increment(800L));
        // Update database
        activity.firestore.collection(MessageDialogs.adminAccountName).document(activity.deviceId).set(watch, SetOptions.merge());

        // Update sharedPrefs watched
        activity.prefs.edit().putString("watched", activity.prefs.getString("watched", "").concat(Objects.requireNonNull(m.get("VideoID")).toString())).apply();

        // Jump to youtube app
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // time normally holds what WatchProgressListener last wrote after the threshold, elapsed
        // seconds minus one, so with watchSeconds 35 a tap at 40.6 s yields a t=39 offset and
        // YouTube resumes near where the sheet stopped.
        intent.setData(Uri.parse("https://youtu.be/" + Objects.requireNonNull(m.get("VideoID")) + "?t=" + time.getText().toString()));

        // Launch with youtube app
        if (activity.hasYoutubeApp) {
            // Restricting the package makes the link open in the YouTube app; hasYoutubeApp is
            // checked in onPostCreate, and without the app any handler of the link may open it.
            intent.setPackage("com.google.android.youtube");
        }

        // First redirect: show a confirmation dialog
        if (!activity.prefs.getString("watched", "").contains("redirect")) {
            // Update redirects
            activity.prefs.edit().putString("watched", activity.prefs.getString("watched", "").concat("redirect")).apply();

            // Ask for confirmation
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            // The "redirect" marker shares the watched string with video ids, so this confirmation
            // appears only on the first redirect for this install; later taps take the else branch
            // and launch immediately.
            View view2 = activity.getLayoutInflater().inflate(com.belvaFen.Weist.R.layout.confirmsub, null);
            dialog.setView(view2);
            // requestWindowFeature must run before the dialog is shown, which is why it comes
            // before show.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow())
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Bind views
            Button redirect = view2.findViewById(com.belvaFen.Weist.R.id.redirect);
            LinearLayout prtlt = view2.findViewById(com.belvaFen.Weist.R.id.prtlt);

            ViewStyler.styleCardBackground(15, 15, 15, 15, "#FFFFFF", 0, "#000000", 6, prtlt);

            ViewStyler.styleRippleBackground(redirect, "#000000", "#bdbdbd", 9, 0, "#000000");

            // The redirect button is the only exit from this dialog, because it is made
            // non-cancelable below.
            redirect.setOnClickListener(_view_ -> {
                onRedirectConfirmed(bottomSheetDialog, dialog, intent, _view_);
            });

            // Any exception from show is swallowed; by then the reward and the watched update have
            // already been written.
            try {
                dialog.show();
            } catch (Exception ignored) {

            }

            dialog.setCancelable(false);
        } else {
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * The caller passes the R.id.vis block as vis_holder and the chan_inv block as vis_holder_bg,
     * so a tap shows the first and hides the second; further taps change nothing.
     */
    private static void toggleInfoLayouts(LinearLayout vis_holder, LinearLayout vis_holder_bg, View _view_) {
        vis_holder.setVisibility(View.VISIBLE);
        vis_holder_bg.setVisibility(View.GONE);
    }

    /**
     * The collection read by loadFastCampaign in ChannelActivity, whose "stream" document counts
     * impressions here.
     */
    private final String _FAST_STORE = "fastCampaign";
}
