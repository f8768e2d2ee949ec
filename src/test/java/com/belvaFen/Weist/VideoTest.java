package com.belvaFen.Weist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.*;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

/** VideoActivity started as the home screen's campaign list starts it. */
public class VideoTest extends AppTest {
    YouTubePlayerBridge player;

    /** Puts campaign "owner1" (video "vid1", 340 coins, 30 s, over 10) in place and opens it with bal 100. */
    VideoActivity open(String id, String viewsOnly, String send, int impressions) {
        Map<String, Object> camp = new HashMap<>(Map.of("offer", 340.0, "duration", 30.0,
                "video_id", "vid1", "views_only", viewsOnly, "impressions", impressions, "over", 10.0));
        FirebaseDatabase.getInstance().getReference("CampTangaza/owner1").updateChildren(camp);
        FirebaseFirestore.getInstance().collection("rockstar").document("owner1")
                .set(Map.of("impressions", impressions, "over", 10.0), SetOptions.merge());
        idle();
        Intent intent = new Intent().setClassName("com.belvaFen.Weist", VideoActivity.class.getName())
                .putExtra("campaign_id", id).putExtra("bal", "100").putExtra("send", send);
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        idle();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        idle();
        player = (YouTubePlayerBridge) shadowOf(web(a.findViewById(R.id.youtube1))).getJavascriptInterface("YouTubePlayerBridge");
        player.sendYouTubeIFrameAPIReady();
        return a;
    }

    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    void play(String duration, String second) {
        player.sendVideoDuration(duration);
        player.sendVideoCurrentTime(second);
        idle();
    }

    static Object field(String device, String key) {
        AtomicReference<Object> out = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection("rockstar").document(device).get()
                .addOnSuccessListener(d -> out.set(d.getData().get(key)));
        idle();
        return out.get();
    }

    static Object impressionsNode() {
        AtomicReference<Object> out = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference("CampTangaza/owner1").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out.set(s.child("impressions").getValue()); }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out.get();
    }

    static String text(VideoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void watchOnlyCountsTheViewAndPays() {
        VideoActivity a = open("owner1", "yes", "true", 3);
        Button button = a.findViewById(R.id.subscribe);
        ProgressBar progress = a.findViewById(R.id.progressbar1);
        assertEquals("Watch only", a.getTitle().toString());
        assertEquals("RECEIVE COINS", button.getText().toString());
        assertEquals("340", text(a, R.id.coins));
        assertEquals("30", text(a, R.id.time));
        assertEquals(30, progress.getMax());
        assertEquals(4.0, field("owner1", "impressions"));
        assertEquals(4L, impressionsNode());

        player.sendReady();
        idle();
        assertEquals("javascript:loadVideo('vid1',0.0)", shadowOf(web(a.findViewById(R.id.youtube1))).getLastLoadedUrl());
        play("20", "10");
        assertEquals(19, progress.getMax());
        assertEquals(10, progress.getProgress());
        assertEquals("9", text(a, R.id.time));
        assertEquals(View.GONE, button.getVisibility());
        play("20", "20");
        assertEquals("0", text(a, R.id.time));
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        idle();
        assertEquals(440.0, field(DEVICE, "mapesa"));
        assertTrue(a.getSharedPreferences("watched", 0).getString("watched", "").contains("vid1"));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void subscribeOpensYouTubeAtTheWatchedSecond() {
        VideoActivity a = open("owner1", "no", "false", 3);
        assertEquals("Watch and subscribe", a.getTitle().toString());
        assertEquals("SUBSCRIBE", text(a, R.id.subscribe));
        assertEquals(3L, field("owner1", "impressions"));
        assertEquals(3L, impressionsNode());
        play("60", "41");
        a.findViewById(R.id.subscribe).performClick();
        idle();
        assertEquals(440.0, field(DEVICE, "mapesa"));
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
        VideoActivity again = open("owner1", "no", "true", 10);
        assertEquals(10L, field("owner1", "impressions"));
        assertEquals(11L, impressionsNode());
        play("60", "35");
        again.findViewById(R.id.subscribe).performClick();
        youtube = shadowOf(again).getNextStartedActivity();
        assertEquals("https://youtu.be/vid1?t=35", youtube.getDataString());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void shareAndPromoCard() {
        VideoActivity a = open("owner1", "yes", "false", 0);
        ArrayList<View> share = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(share, "Share", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        share.get(0).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://youtu.be/vid1", send.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.imageview1).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.linear6).getVisibility());
        assertEquals(View.GONE, open("owner1", "yes", "false", 0).findViewById(R.id.linear6).getVisibility());
    }

    @Test
    public void missingCampaignOrPlayerErrorClosesTheScreen() {
        VideoActivity missing = open("nobody", "yes", "false", 0);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());

        VideoActivity a = open("owner1", "yes", "false", 0);
        assertFalse(a.isFinishing());
        player.sendReady();
        player.sendError("150");
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
