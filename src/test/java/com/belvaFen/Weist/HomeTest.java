/*
 * Tests the home screen, ChannelActivity, under Robolectric. It reads the account document in
 * "rockstar" for balance, messages and status, and lists other devices' campaigns from the
 * realtime "CampTangaza" node. It shows analytics for the account's two campaign slots, shows
 * notices from "koko", and reacts to the shared "fastCampaign/stream" document. Tests seed data,
 * launch the screen, then compare visible texts and started intents rendered as short strings.
 * Data written after launch arrives through live listeners, which the tests use to check updates,
 * removals and that a destroyed screen stops following them.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import web.WebStandIn;

/** The home screen (ChannelActivity) as the launcher opens it: one test a job of issue 3. */
public class HomeTest extends AppTest {

    static void node(String path, Object... kv) {
        // updateChildren merges, so a later call with a few keys changes only those; the title
        // rename in the campaign list test relies on this.
        FirebaseDatabase.getInstance().getReference(path).updateChildren(map(kv));
        idle();
    }

    /** The texts of the dialog showing last, joined by "|", or "". */
    static void click(Dialog d, int id) {
        // Clicks a view inside a dialog, then idles so the resulting dialogs, writes and intents
        // are in place before the next check.
        d.findViewById(id).performClick();
        idle();
    }

    /** The intent the activity started last, as "Class{extras}" or "action data". */
    static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity consumes each intent, so null means nothing was started since the
        // last call.
        if (i == null) return null;
        String s = i.getComponent() != null ? i.getComponent().getShortClassName().substring(1)
                : i.getAction() + " " + i.getDataString();
        if (i.getExtras() == null) return s;
        // A TreeMap sorts extras by key so the string is stable, e.g. "VideoActivity{bal=300,
        // campaign_id=other1, send=true}".
        Map<String, Object> extras = new TreeMap<>();
        for (String k : i.getExtras().keySet()) extras.put(k, i.getExtras().get(k));
        return s + extras;
    }

    /** An own campaign on the account document (id or "0"+id); more overrides the defaults. */
    static void campaign(String id, String title, Object... more) {
        seed("rockstar", id, "campaign", true, "campTime", "2 days ago", "impressions", 0L, "over", 10L,
                "c_thumbnail", "https://img.example/t.jpg", "c_title", title);
        seed("rockstar", id, more);
    }

    /** A node under CampTangaza. */
    static Object[] camp(String id, String video, String title) {
        // Every node has a 30-second duration and offer "12 coins", which the list shows as "30
        // seconds" and the reward text.
        return new Object[] {"campaign_id", id, "video_id", video, "title", title, "duration", 30L, "offer", "12 coins",
                "thumbnail", "https://img.example/t.jpg", "views_only", true, "impressions", 0L, "over", 5L};
    }

    /** The rows the list shows. */
    static List<View> cards(ListView list) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows whose card is gone are skipped, so own and watched campaigns do not count.
            View card = list.getChildAt(i).findViewById(R.id.cardview1);
            if (card.getVisibility() == View.VISIBLE) out.add(card);
        }
        return out;
    }

    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // The first text in a card is its title.
        for (View card : cards(list)) out.add(texts(card).get(0));
        return out;
    }

    @Test
    public void accountShowsBalanceAndMessage() {
        // Message holds HTML; the dialog shows it without the tags, as "Hi there".
        seed("rockstar", DEVICE, "mapesa", 1200L, "Message", "Hi <b>there</b>", "MessageTitle", "News",
                "MessageButton", "READ", "actionLink", "https://app.example/news");
        ChannelActivity home = launch();
        assertEquals("$ 1200", text(home, R.id.balance));
        assertEquals("News|Hi there|READ", dialog());
        // Accepting removes Message from the account so it is not shown again, then opens
        // actionLink.
        click(ShadowDialog.getLatestDialog(), R.id.my_accept);
        assertFalse(doc("rockstar", DEVICE).containsKey("Message"));
        assertEquals("android.intent.action.VIEW https://app.example/news", started(home));
    }

    @Test
    public void accountOnHoldOrMissing() {
        seed("rockstar", DEVICE, "mapesa", 5L, "status", "Suspended for abuse");
        launch();
        // A status string brings the account-on-hold dialog, with the status as its body.
        assertEquals("Account on hold|Suspended for abuse|CONTACT US", dialog());

        // The launcher's account write fails offline; back online, the retry finds no account.
        FirebaseFirestore.resetForTests();
        FirebaseFirestore.setOfflineForTests(true);
        FirebaseAuth.getInstance().signInForTests("Ann Lee", "ann@example.com", null);
        ChannelActivity home = launch();
        // The failed account write surfaces as the maintenance dialog; its positive button
        // retries.
        assertTrue(dialog().startsWith("Server maintenance|"));
        FirebaseFirestore.setOfflineForTests(false);
        click(ShadowDialog.getLatestDialog(), R.id.mdPositive);
        // Without an account the user is signed out and sent to MainActivity.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("MainActivity", started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void analyticsShowsCampaignsAndDeletes() {
        // The first slot sits on DEVICE, the second on "0" + DEVICE; only the first has a
        // CampTangaza node.
        campaign(DEVICE, "First video", "mapesa", 100L, "impressions", 3L, "over", 10.0, "isSecond", true);
        campaign("0" + DEVICE, "Second video", "impressions", 10L, "campTime", "1 day ago");
        node("CampTangaza/" + DEVICE, camp(DEVICE, "v1", "First video"));
        ChannelActivity home = launch();
        ((BottomNavigationView) home.findViewById(R.id.nav_bar)).setSelectedItemId(3);
        idle();
        // Clicks read as impressions / over: 3 / 10 for the first card, and 10 / 10 for the
        // second, which shows Completed and no Delete.
        assertEquals(List.of("First video", "Active", "3 / 10 clicks", "2 days ago", "Delete"), texts(home.findViewById(R.id.card1)));
        assertEquals(List.of("Second video", "Completed", "10 / 10 clicks", "1 day ago"), texts(home.findViewById(R.id.card2)));
        // Delete opens a sheet; confirming marks the card Deleted, toasts, and removes the
        // CampTangaza node.
        click(home, R.id.delete);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(sheet, R.id.delete_del);
        assertFalse(sheet.isShowing());
        assertEquals(List.of("First video", "Deleted", "3 / 10 clicks", "2 days ago"), texts(home.findViewById(R.id.card1)));
        assertEquals("Campaign deleted", ShadowToast.getTextOfLatestToast());
        assertNull(value("CampTangaza/" + DEVICE));
    }

    @Test
    public void campaignListShowsOthersUnwatchedAndOpensVideo() {
        // The "watched" preference holds video ids already seen; "vW" hides the other2 campaign.
        RuntimeEnvironment.getApplication().getSharedPreferences("watched", 0).edit().putString("watched", "vW").commit();
        seed("rockstar", DEVICE, "mapesa", 300L);
        node("CampTangaza/other1", camp("other1", "v1", "Cooking"));
        node("CampTangaza/" + DEVICE, camp(DEVICE, "v2", "Mine"));
        node("CampTangaza/0" + DEVICE, camp("0" + DEVICE, "v3", "Mine too"));
        node("CampTangaza/other2", camp("other2", "vW", "Seen"));
        // Of the four nodes only other1 shows: the two own slots and the watched video are hidden.
        ChannelActivity home = launch();
        ListView list = home.findViewById(R.id.listview1);
        assertEquals(List.of("Cooking", "Watch ", "30 seconds", "Reward: ", "12 coins"), texts(list));
        View row = cards(list).get(0);
        row.performClick();
        // The first tap passes send=true; a second tap on the same row passes send=false.
        assertEquals("VideoActivity{bal=300, campaign_id=other1, send=true}", started(home));
        row.performClick();
        assertEquals("VideoActivity{bal=300, campaign_id=other1, send=false}", started(home));

        // Added, changed and removed nodes reach the open list through its listener.
        node("CampTangaza/other3", camp("other3", "v4", "Gardening"));
        assertEquals(List.of("Cooking", "Gardening"), titles(list));
        node("CampTangaza/other3", "title", "Gardening tips");
        assertEquals(List.of("Cooking", "Gardening tips"), titles(list));
        FirebaseDatabase.getInstance().getReference("CampTangaza/other1").removeValue();
        idle();
        assertEquals(List.of("Gardening tips"), titles(list));

        // The row that shows a card, handed back for our own campaign, hides it.
        int own = 0;
        while (!DEVICE.equals(((Map<?, ?>) list.getAdapter().getItem(own)).get("campaign_id"))) own++;
        // After finding the adapter position of this device's own campaign, its row is requested
        // with a row that currently shows a card as convertView; the card must be hidden again, so
        // a reused row does not keep a visible card.
        View reused = list.getAdapter().getView(own, (View) cards(list).get(0).getParent(), list);
        assertEquals(View.GONE, reused.findViewById(R.id.cardview1).getVisibility());
    }

    @Test
    public void closedHomeNoLongerFollowsTheLists() {
        node("koko/n1", "message", "Old news", "action", "OK", "link", "https://app.example/old");
        // Built directly to keep the controller; notice n1 already exists when the screen opens.
        ActivityController<ChannelActivity> closed = Robolectric.buildActivity(ChannelActivity.class).setup();
        idle();
        ListView list = closed.get().findViewById(R.id.listview1);
        Object adapter = list.getAdapter();
        // After destroy, new campaign and notice data change neither the adapter nor the hidden
        // notice card.
        closed.pause().stop().destroy();
        node("CampTangaza/other1", camp("other1", "v1", "Cooking"));
        node("koko/n1", "message", "New feature");
        assertSame(adapter, list.getAdapter());
        assertEquals(View.GONE, closed.get().findViewById(R.id.notify).getVisibility());
    }

    @Test
    public void sortMapsOrdersNumbersBothWays() {
        ArrayList<HashMap<String, Object>> maps = new ArrayList<>();
        // 17 and 40 share no factor, so (i * 17) % 40 visits 0 to 39 once each in shuffled order:
        // 0, 17, 34, 11, and so on.
        for (int i = 0; i < 40; i++) maps.add(new HashMap<>(Map.of("n", (i * 17) % 40)));
        // Ascending on "n" puts value i at index i; the descending call then puts 39 − i there.
        ViewStyler.sortMaps(maps, "n", true, true);
        for (int i = 0; i < 40; i++) assertEquals(i, maps.get(i).get("n"));
        ViewStyler.sortMaps(maps, "n", true, false);
        for (int i = 0; i < 40; i++) assertEquals(39 - i, maps.get(i).get("n"));
    }

    @Test
    public void noticeShowsOnceAndOpensLink() {
        // A notice already present at launch stays hidden; only a later change shows the card.
        node("koko/n1", "message", "Old news", "action", "OK", "link", "https://app.example/old");
        ChannelActivity home = launch();
        View card = home.findViewById(R.id.notify);
        assertEquals(View.GONE, card.getVisibility());
        node("koko/n1", "message", "New feature", "action", "SEE", "link", "https://app.example/new");
        List<String> shown = texts(card);
        // The greeting depends on the time of day and ends with a name and a comma, so it is
        // matched by pattern.
        assertTrue(shown.get(0), shown.get(0).matches("Good (morning|afternoon|evening) \\w+, "));
        assertEquals(List.of("New feature", "SEE"), shown.subList(1, 3));
        // notif_ok hides the card and opens the notice link; a later change to the same notice
        // keeps it hidden.
        click(home, R.id.notif_ok);
        assertEquals(View.GONE, card.getVisibility());
        assertEquals("android.intent.action.VIEW https://app.example/new", started(home));
        node("koko/n1", "action", "AGAIN");
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void navigationOpensPanelsAndScreensAndBackExits() {
        ChannelActivity home = launch();
        BottomNavigationView nav = home.findViewById(R.id.nav_bar);
        ViewGroup main = home.findViewById(R.id.main);
        // Each pair is a bottom-bar item id and the layout that must become main's first child
        // when it is selected; the title text follows the menu item.
        int[][] tabs = {{3, R.id.layout3}, {0, R.id.layout1}, {1, R.id.layout2}};
        for (int[] tab : tabs) {
            nav.setSelectedItemId(tab[0]);
            idle();
            assertEquals(tab[1], main.getChildAt(0).getId());
            assertEquals(nav.getMenu().findItem(tab[0]).getTitle().toString(), text(home, R.id.title_text));
        }
        List<String> opened = new ArrayList<>();
        // Each drawer or header control is clicked and the intent it starts recorded, in the order
        // the expected list below matches.
        for (int id : new int[] {R.id.app_info, R.id.fast_campaign, R.id.premium, R.id.get_premium, R.id.policy,
                R.id.view_on_web, R.id.help_line, R.id.help_center, R.id.rate, R.id.donate, R.id.linear71, R.id.c,
                R.id.b, R.id.balance}) {
            click(home, id);
            opened.add(started(home));
        }
        String web = "android.intent.action.VIEW https://";
        assertEquals(List.of("AppDataActivity", "FastActivity{PUSH=Exception}", "BuyTokensActivity{page=1}",
                web + "app.example/pro_version", "PolicyActivity", web + "app.example?id=device1",
                "ContactActivity{PUSH=Exception}", "FaqActivity{PUSH=Exception}", web + "app.example/pro_version",
                web + "www.paypal.com/donate?hosted_button_id=YOUR_BUTTON_ID&source=url", "BuyTokensActivity{page=2}",
                "BuyTokensActivity{page=1}", "BuyTokensActivity{page=3}", "BuyTokensActivity{page=1}"), opened);
        // The first back press only warns with a toast; the second finishes.
        home.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void fabOpensCreateCampaign() {
        ChannelActivity home = launch(); // a new account: the balance loads after the WELCOME dialog
        View views = home.findViewById(R.id.views_only);
        click(home, R.id._fab);
        assertEquals(View.VISIBLE, views.getVisibility());
        // Before the balance has loaded, the option answers "Please wait.." and closes the
        // options.
        click(home, R.id.views_only);
        assertEquals("Please wait..", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, views.getVisibility());
        // Accepting the welcome dialog lets the balance load; the option then opens CreateActivity
        // for views only in the first slot.
        click(ShadowDialog.getLatestDialog(), R.id.mdPositive);
        assertEquals(View.VISIBLE, views.getVisibility());
        click(home, R.id.views_only);
        assertEquals("CreateActivity{PUSH=Exception, fastOne=1, sendSecond=0, views_only=1}", started(home));

        // With the first slot running and its node present, subs asks for the second slot with
        // sendSecond=1.
        campaign(DEVICE, "First video", "isSecond", true);
        campaign("0" + DEVICE, "Second video");
        node("CampTangaza/" + DEVICE, camp(DEVICE, "v1", "First video"));
        BottomNavigationView nav = home.findViewById(R.id.nav_bar);
        nav.setSelectedItemId(3);
        idle();
        click(home, R.id.subs);
        assertEquals("CreateActivity{PUSH=Exception, fastOne=0, sendSecond=1, views_only=0}", started(home));
        // With both slots' nodes present, switching tabs reloads the panel; the option then starts
        // nothing and shows the campaigns-running dialog.
        node("CampTangaza/0" + DEVICE, camp("0" + DEVICE, "v2", "Second video"));
        nav.setSelectedItemId(0);
        nav.setSelectedItemId(3);
        idle();
        click(home, R.id.views_only);
        assertNull(started(home));
        assertTrue(dialog().startsWith("Campaigns running|"));
    }

    @Test
    public void connectivityProbe() throws Exception {
        seed("rockstar", DEVICE, "mapesa", 5L);
        // With WebStandIn offline the connectivity probe fails and the offline dialog appears once
        // it completes.
        WebStandIn.setOnline(false);
        ChannelActivity home = launch();
        await(() -> dialog().startsWith("You are offline|"));
        WebStandIn.setOnline(true);
        click(ShadowDialog.getLatestDialog(), R.id.mdPositive);
        // Pull to refresh (the layout's own listener): reachable, the screen reloads without a dialog.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(home.findViewById(R.id.swip))).onRefresh();
        // The reload restarts ChannelActivity; the test waits until that intent is queued.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("", dialog());
        assertEquals("ChannelActivity", started(home));
    }

    @Test
    public void premiumStreamAsksUpdateAndAnnouncesOwnCampaign() {
        seed("rockstar", DEVICE, "mapesa", 10L);
        seed("fastCampaign", "stream", "versionCode", 300L, "VideoID", "vP", "campaignID", DEVICE);
        ChannelActivity home = launch();
        assertTrue(dialog(), dialog().startsWith("Update available|"));
        // Accepting opens the app's Play Store page.
        click(ShadowDialog.getLatestDialog(), R.id.my_accept);
        assertEquals("android.intent.action.VIEW https://play.google.com/store/apps/details?id=com.belvaFen.Weist", started(home));
        // After versionCode drops to 265, reopening analytics shows the live-campaign toast
        // because the stream's campaignID is this device.
        seed("fastCampaign", "stream", "versionCode", 265L);
        ((BottomNavigationView) home.findViewById(R.id.nav_bar)).setSelectedItemId(3);
        idle();
        assertEquals("Your Premium campaign is live", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumStreamOfAnotherDevicePaysForWatching() {
        seed("rockstar", DEVICE, "mapesa", 100L);
        seed("rockstar", "owner", "fastImpressions", 4L);
        // The stream belongs to another owner, so launching counts a view on both the stream (7 →
        // 8) and the owner's account (4 → 5) and opens the watch sheet.
        seed("fastCampaign", "stream", "versionCode", 1L, "VideoID", "vP", "campaignID", "owner", "fastImpressions", 7L);
        ChannelActivity home = launch();
        assertEquals(8L, doc("fastCampaign", "stream").get("fastImpressions"));
        assertEquals(5L, doc("rockstar", "owner").get("fastImpressions"));
        Dialog sheet = ShadowDialog.getLatestDialog();
        ConnectivityManager cm = home.getSystemService(ConnectivityManager.class);
        // The player waits for a network; firing onAvailable on the registered callbacks lets it
        // start.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        idle();
        WebView web = webView(sheet.findViewById(R.id.youtube1));
        // The bridge is the JavaScript interface the player registered on the WebView; calling its
        // methods plays the player's events.
        YouTubePlayerBridge b = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        b.sendYouTubeIFrameAPIReady();
        b.sendReady();
        idle();
        // On ready the player loads the stream's VideoID from 0 seconds.
        assertEquals("javascript:loadVideo('vP',0.0)", shadowOf(web).getLastLoadedUrl());
        b.sendVideoDuration("40");
        b.sendVideoCurrentTime("10");
        idle();
        // At 10 seconds played the countdown reads 25, matching the 35 seconds the text asks for.
        String watch = "Watch this video for 35 seconds to receive 800 coins for your next campaign.";
        assertEquals(List.of("Premium campaign", "25", watch, "Why watch?"), texts(sheet.getWindow().getDecorView()));
        // Past 35 seconds the countdown disappears and the reward button appears.
        b.sendVideoCurrentTime("36");
        idle();
        assertEquals(List.of("Premium campaign", watch, "Why watch?", "Get 800 coins"), texts(sheet.getWindow().getDecorView()));
        seed("rockstar", DEVICE, "mapesa", 300L); // the balance changed since the home screen loaded it
        click(sheet, R.id.chan_select);
        // The 800 coins are added to the document's current 300, giving 1100, not to the 100 the
        // screen loaded.
        assertEquals(1100L, doc("rockstar", DEVICE).get("mapesa"));
        assertTrue(dialog().startsWith("Subscribe to the channel|"));
        click(ShadowDialog.getLatestDialog(), R.id.redirect);
        // The subscribe prompt opens the video at t=35, and the watch sheet is closed.
        assertEquals("android.intent.action.VIEW https://youtu.be/vP?t=35", started(home));
        assertFalse(sheet.isShowing());
        click(home, R.id.fast_campaign);
        // The drawer's fast_campaign now passes the stream owner as PUSH.
        assertEquals("FastActivity{PUSH=owner}", started(home));
        launch(); // the watched video is not offered again
        // An empty string means no dialog shows: the watched stream is not offered again.
        assertEquals("", dialog());
    }
}
