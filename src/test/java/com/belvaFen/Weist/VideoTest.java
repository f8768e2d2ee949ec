/*
 * Drives VideoActivity as a viewer would. open() writes a campaign into the realtime database and
 * the rockstar documents, builds the screen, reports the network as available and fires the
 * player's API-ready callback. play() then feeds the video's duration and current second through
 * the page's bridge. The tests check the title and button chosen by views_only, impression
 * counting, the coin payout, the hand-off to YouTube at the watched second, sharing, and error
 * exits. Calls must go open first and then sendReady or play, because player is only set by the
 * most recent open.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.firebase.database.FirebaseDatabase;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** VideoActivity started as the home screen's campaign list starts it. */
public class VideoTest extends AppTest {
    /**
     * Bridge of the most recent open(); each open replaces it, so play() drives the newest screen.
     */
    YouTubePlayerBridge player;

    /**
     * Mirrors the extras the home list passes: campaign id, a fixed bal of "100", and the send
     * flag as a string.
     */
    static Intent viewer(String id, String send) {
        return new Intent().setClassName("com.belvaFen.Weist", VideoActivity.class.getName())
                .putExtra("campaign_id", id).putExtra("bal", "100").putExtra("send", send);
    }

    /** Puts campaign "owner1" (video "vid1", 340 coins, 30 s, over 10) in place and opens it with bal 100. */
    VideoActivity open(String id, String viewsOnly, String send, int impressions) {
        // The campaign is always written under owner1 whatever id is opened, and the rockstar
        // document owner1 gets the same impressions, so the tests can compare how the two counts
        // move.
        FirebaseDatabase.getInstance().getReference("CampTangaza/owner1").updateChildren(map("offer", 340.0,
                "duration", 30.0, "video_id", "vid1", "views_only", viewsOnly, "impressions", impressions,
                "over", 10.0));
        seed("rockstar", "owner1", "impressions", impressions, "over", 10.0);
        // The viewer's stored balance starts at 100, the same as the bal extra.
        seed("rockstar", DEVICE, "mapesa", 100L);
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, viewer(id, send)).setup().get();
        idle();
        // Every network callback the screen registered is told that the active network is
        // available; the idle() calls on either side let queued main-looper work run.
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        idle();
        // The player page exposes YouTubePlayerBridge to its JavaScript; taking it from the
        // WebView shadow lets the test play the page's part.
        player = (YouTubePlayerBridge) shadowOf(webView(a.findViewById(R.id.youtube1))).getJavascriptInterface("YouTubePlayerBridge");
        player.sendYouTubeIFrameAPIReady();
        return a;
    }

    void play(String duration, String second) {
        player.sendVideoDuration(duration);
        player.sendVideoCurrentTime(second);
        idle();
    }

    @Test
    public void watchOnlyCountsTheViewAndPays() {
        VideoActivity a = open("owner1", "yes", "true", 3);
        Button button = a.findViewById(R.id.subscribe);
        ProgressBar progress = a.findViewById(R.id.progressbar1);
        // views_only "yes" gives the "Watch only" title and a RECEIVE COINS button; opening with 3
        // impressions, below over 10, raises both counts to 4.
        assertEquals("Watch only", a.getTitle().toString());
        assertEquals("RECEIVE COINS", button.getText().toString());
        assertEquals("340", text(a, R.id.coins));
        assertEquals("30", text(a, R.id.time));
        assertEquals(30, progress.getMax());
        assertEquals(4L, doc("rockstar", "owner1").get("impressions"));
        assertEquals(4L, value("CampTangaza/owner1/impressions"));
        // Two more viewers open it at once: both read 4, both are counted.
        Robolectric.buildActivity(VideoActivity.class, viewer("owner1", "true")).setup();
        Robolectric.buildActivity(VideoActivity.class, viewer("owner1", "true")).setup();
        idle();
        assertEquals(6L, doc("rockstar", "owner1").get("impressions"));

        player.sendReady();
        idle();
        assertEquals("javascript:loadVideo('vid1',0.0)", shadowOf(webView(a.findViewById(R.id.youtube1))).getLastLoadedUrl());
        play("20", "10");
        // With a 20 s video the bar's max becomes 19, and at second 10 the time left is 9, which
        // is 19 minus 10; the button stays hidden until the end.
        assertEquals(19, progress.getMax());
        assertEquals(10, progress.getProgress());
        assertEquals("9", text(a, R.id.time));
        assertEquals(View.GONE, button.getVisibility());
        play("20", "20");
        assertEquals("0", text(a, R.id.time));
        assertEquals(View.VISIBLE, button.getVisibility());

        // The balance moves to 150 after the screen opened with 100; the expected 490 is 150 +
        // 340, so the payout adds to the stored balance, not to bal.
        seed("rockstar", DEVICE, "mapesa", 150L); // the balance changed since the screen opened
        button.performClick();
        idle();
        assertEquals(490L, doc("rockstar", DEVICE).get("mapesa"));
        // The video id is recorded in the "watched" preferences, and the screen finishes without
        // starting another activity.
        assertTrue(a.getSharedPreferences("watched", 0).getString("watched", "").contains("vid1"));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void subscribeOpensYouTubeAtTheWatchedSecond() {
        // views_only "no" with send "false": subscribe mode, and neither count moves from 3.
        VideoActivity a = open("owner1", "no", "false", 3);
        assertEquals("Watch and subscribe", a.getTitle().toString());
        assertEquals("SUBSCRIBE", text(a, R.id.subscribe));
        assertEquals(3L, doc("rockstar", "owner1").get("impressions"));
        assertEquals(3L, value("CampTangaza/owner1/impressions"));
        play("60", "41");
        click(a, R.id.subscribe);
        // The click pays at once (100 + 340 = 440) but only shows a confirmation; YouTube opens
        // after its redirect button, at the watched second 41.
        assertEquals(440L, doc("rockstar", DEVICE).get("mapesa"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        confirm.findViewById(R.id.redirect).performClick();
        Intent youtube = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://youtu.be/vid1?t=41", youtube.getDataString());
        assertTrue(a.isFinishing());

        // Over reached: only the campaign gets over + 1. The YouTube app is installed by now.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.google.android.youtube";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(a.getPackageManager()).installPackage(app);
        // Impressions are already at over (10) and send is "true": the rockstar document stays at
        // 10, while the database entry goes to 11, which is over + 1.
        VideoActivity again = open("owner1", "no", "true", 10);
        assertEquals(10L, doc("rockstar", "owner1").get("impressions"));
        assertEquals(11L, value("CampTangaza/owner1/impressions"));
        play("60", "35");
        again.findViewById(R.id.subscribe).performClick();
        youtube = shadowOf(again).getNextStartedActivity();
        assertEquals("https://youtu.be/vid1?t=35", youtube.getDataString());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        // With the YouTube app installed, the click targets it by package and shows no new dialog,
        // so the latest dialog is still the first confirmation.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void shareAndPromoCard() {
        VideoActivity a = open("owner1", "yes", "false", 0);
        ArrayList<View> share = new ArrayList<>();
        // The share control is found by its content description "Share"; it must start a chooser
        // that wraps a plain-text SEND of the short video link.
        a.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://youtu.be/vid1", send.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.imageview1).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.linear6).getVisibility());
        // Once imageview1 hides the promo card linear6, a newly opened screen also starts with it
        // hidden.
        assertEquals(View.GONE, open("owner1", "yes", "false", 0).findViewById(R.id.linear6).getVisibility());
    }

    @Test
    public void missingCampaignOrPlayerErrorClosesTheScreen() {
        // open() only writes owner1, so "nobody" has no campaign entry; the screen must toast and
        // finish.
        VideoActivity missing = open("nobody", "yes", "false", 0);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        VideoActivity a = open("owner1", "yes", "false", 0);
        assertFalse(a.isFinishing());
        player.sendReady();
        player.sendError("150");
        idle();
        // The count of 2 includes the toast from the missing-campaign screen above; the player
        // error adds the second and closes this screen.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
