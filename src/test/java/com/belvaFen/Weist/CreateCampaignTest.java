/*
 * Drives the campaign creation flow under Robolectric. It starts at the home screen's option
 * buttons and goes into CreateActivity, where buttons and seek-bar dialogs set two counts and a
 * coin cost. From there it goes into OrdinaryActivity, where a submitted video link writes the
 * campaign. Account state is seeded in the "rockstar" Firestore collection, and campaign nodes are
 * read back from the realtime database under "CampTangaza". WebStandIn answers video lookups and
 * sets network state. Helpers idle after clicks so posted work and listener callbacks run before
 * each assertion, and await covers results that arrive later.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.appset.AppSet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import web.WebStandIn;

public class CreateCampaignTest extends AppTest {
    static final String VIDEO = "Abc_def-123";

    @SuppressWarnings("unchecked")
    static Map<String, Object> node(String path) {
        // Returns the realtime node at path as a map; tests compare it with null to see whether a
        // write landed.
        return (Map<String, Object>) value(path);
    }

    /** A running first campaign, so the home screen offers the second slot (sendSecond "1"). */
    static void firstCampaignRunning() {
        // Writes both the account fields and the CampTangaza node of the first slot, keyed by
        // DEVICE; a campaign created afterwards is found under the "0"-prefixed id instead.
        seed("rockstar", DEVICE, "campaign", "true", "campTime", "01 Jan", "impressions", 0, "over", 10.0,
                "c_title", "Old", "c_thumbnail", "https://i.example/old.jpg");
        FirebaseDatabase.getInstance().getReference("CampTangaza/" + DEVICE).updateChildren(map("video_id", "Old"));
        // Idles so the realtime write has settled before a screen is launched over it.
        idle();
    }

    /** From the home screen's campaign options (R.id.subs or R.id.views_only). */
    static CreateActivity create(int option) {
        return create(launch(), option);
    }

    static CreateActivity create(ChannelActivity home, int option) {
        click(home, option);
        return follow(home, CreateActivity.class);
    }

    static OrdinaryActivity ordinary(CreateActivity c) {
        click(c, R.id.button1);
        return follow(c, OrdinaryActivity.class);
    }

    static String size(CreateActivity c) {
        // Joins first count, second count and coin cost with spaces, e.g. "10 50 1562", so a test
        // compares all three in one string.
        return text(c, R.id.text_a) + " " + text(c, R.id.text_b) + " " + text(c, R.id.coins);
    }

    /** Clicks the views in turn, then idles once. */
    static void click(Activity a, int... ids) {
        // All clicks run before the single idle, so a test can press several controls and check
        // only the combined result.
        for (int id : ids) a.findViewById(id).performClick();
        idle();
    }

    /** Taps a number, moves the dialog's seek bar and applies it; returns the value it showed. */
    static String seek(CreateActivity c, int number, int progress) {
        click(c, number);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) d.findViewById(R.id.seekbar1)).setProgress(progress);
        String shown = ((TextView) d.findViewById(R.id.value)).getText().toString();
        d.findViewById(R.id.enter).performClick();
        idle();
        return shown;
    }

    static void submit(OrdinaryActivity o, String link) {
        ((EditText) o.findViewById(R.id.edittext1)).setText(link);
        // The link is set first, since the submit click reads edittext1.
        click(o, R.id.textview1);
    }

    static String awaitToast() {
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        String t = ShadowToast.getTextOfLatestToast();
        // Resetting clears the last toast, so the next awaitToast waits for a new one instead of
        // returning this text again.
        ShadowToast.reset();
        return t;
    }

    static String startedPage(Activity a, Class<?> type) {
        // Fails unless the next started intent targets type; the "page" extra then tells which
        // page was chosen, "1" for too few coins and "4" for the upgrade case here.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next.getStringExtra("page");
    }

    @Test
    public void sizeFollowsControlsAndSeekBars() {
        seed("rockstar", DEVICE, "mapesa", 5000);
        CreateActivity c = create(R.id.views_only);
        assertEquals("Select Amount\nof views", text(c, R.id.textview8));
        // The assertions fix the direction: down buttons take 10 50 to 11 51, and a_up brings the
        // first count back to 10, so up lowers a count and down raises it.
        click(c, R.id.a_up, R.id.b_up);
        assertEquals("10 50 1562", size(c));
        click(c, R.id.a_down, R.id.b_down);
        // Worked steps: at second count 51, one step of the first changes the cost by 1693 − 1568
        // = 125; at first count 10, one step of the second changes it by 1568 − 1562 = 6.
        assertEquals("11 51 1693", size(c));
        click(c, R.id.a_up);
        assertEquals("10 51 1568", size(c));
        assertEquals("900", seek(c, R.id.text_a, 900));
        // The count stays 900 after a further down click, so the test holds 900 as its upper
        // limit; 300 plays the same role for the second count.
        click(c, R.id.a_down);
        assertEquals("900 51 112818", size(c));
        assertEquals("300", seek(c, R.id.text_b, 300));
        click(c, R.id.b_down);
        assertEquals("900 300 114374", size(c));
    }

    @Test
    public void startOpensVideoScreenWithTheSize() {
        seed("rockstar", DEVICE, "mapesa", 5000);
        firstCampaignRunning();
        CreateActivity c = create(R.id.subs);
        assertEquals("Select subscribers\nand views", text(c, R.id.textview8));
        // a_down raises subscribers from 10 to 11 before start; with the second slot offered, the
        // extras carry fastOne and views_only as "0" and the cost as "1687".
        click(c, R.id.a_down, R.id.button1);
        Intent next = shadowOf(c).getNextStartedActivity();
        assertEquals(OrdinaryActivity.class.getName(), next.getComponent().getClassName());
        String[][] extras = {{"subs", "11"}, {"sec", "50"}, {"deduct", "1687"}, {"views_only", "0"},
                {"fastOne", "0"}, {"bal", "5000"}};
        for (String[] e : extras) assertEquals(e[0], e[1], next.getStringExtra(e[0]));
        // Starting in the second slot marks the account with second = true before CreateActivity
        // finishes.
        assertEquals(true, doc("rockstar", DEVICE).get("second"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void startWithTooFewCoinsOrWithoutUpgrade() {
        // With 1000 coins and the default subs size costing 1562, the dialog asks for 1562 − 1000
        // = 562 more.
        seed("rockstar", DEVICE, "mapesa", 1000);
        CreateActivity c = create(R.id.subs);
        click(c, R.id.button1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Insufficient balance", ((TextView) d.findViewById(R.id.title_offline)).getText().toString());
        assertEquals("You need 562 more coins to run the selected campaign. Your current balance is 1000",
                ((TextView) d.findViewById(R.id.text_offline)).getText().toString());
        d.findViewById(R.id.connect_offline).performClick();
        assertEquals("1", startedPage(c, BuyTokensActivity.class));

        // Enough coins but second already true: start now leads to page "4" rather than to the
        // video screen.
        seed("rockstar", DEVICE, "mapesa", 5000, "second", true);
        c = create(R.id.subs);
        click(c, R.id.button1);
        assertEquals("4", startedPage(c, BuyTokensActivity.class));
    }

    @Test
    public void startWithoutAccountOrOffline() {
        // Signing in a user with no seeded account makes CreateActivity sign out, open
        // MainActivity and finish.
        FirebaseAuth.getInstance().signInForTests("Ann", "ann@mail.example", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateActivity.class)
                .putExtra("fastOne", "1").putExtra("views_only", "0")
                .putExtra("sendSecond", "0").putExtra("PUSH", "Exception");
        CreateActivity c = Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        startedPage(c, MainActivity.class);
        assertTrue(c.isFinishing());

        // With Firestore offline the account read fails and the offline dialog appears.
        FirebaseFirestore.setOfflineForTests(true);
        Robolectric.buildActivity(CreateActivity.class, intent).setup();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device is offline", ((TextView) d.findViewById(R.id.mdHeading)).getText().toString());
        d.findViewById(R.id.mdNegative).performClick(); // Dismiss, still offline: no retry, no new dialog
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void submittedVideoStartsSecondCampaign() {
        seed("rockstar", DEVICE, "mapesa", 5000);
        firstCampaignRunning();
        OrdinaryActivity o = ordinary(create(R.id.subs));
        String info = text(o, R.id.textview9);
        assertTrue(info, info.contains("10 views and subscribers") && info.contains("50 seconds"));
        WebStandIn.addVideo(VIDEO, "My video", "https://www.youtube.com/@me", "https://i.example/t.jpg");
        // The short youtu.be form carries the id after the host; WebStandIn then answers with the
        // title, channel and thumbnail stored by addVideo.
        submit(o, "https://youtu.be/" + VIDEO);
        // Waits for both the second-slot node and the account Message, which are written at
        // different points of the flow.
        await(() -> node("CampTangaza/0" + DEVICE) != null && doc("rockstar", DEVICE).containsKey("Message"));

        // The second campaign's fields live on a separate account document whose id is "0" +
        // DEVICE.
        Map<String, Object> slot = doc("rockstar", "0" + DEVICE);
        // Sizes come back as doubles (10.0, 50.0) and impressions as a long, so the expected
        // values keep those types for assertEquals.
        Object[] want = {"campaign", "true", "videoID", VIDEO, "over", 10.0, "duration", 50.0, "c_title", "My video",
                "c_thumbnail", "https://i.example/t.jpg", "impressions", 0L, "active", "true"};
        for (int i = 0; i < want.length; i += 2) assertEquals((String) want[i], want[i + 1], slot.get(want[i]));
        assertTrue(slot.containsKey("campTime"));
        Map<String, Object> camp = node("CampTangaza/0" + DEVICE);
        assertEquals(VIDEO, camp.get("video_id"));
        assertEquals("https://www.youtube.com/@me", camp.get("channel_url"));
        // 95 is the offer for 50 seconds, the first row of the tier table in
        // offerFollowsDurationTier.
        assertEquals(95L, camp.get("offer"));
        assertEquals("no", camp.get("views_only"));
        Map<String, Object> account = doc("rockstar", DEVICE);
        // 5000 − 1562 = 3438: the balance loses the cost of the default 10 subscribers and 50
        // seconds.
        assertEquals(3438.0, account.get("mapesa"));
        assertEquals("RATE US TODAY!", account.get("MessageTitle"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("CAMPAIGN STARTED", ((TextView) d.findViewById(R.id.textview2)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.textview4)).getText().toString().contains("My video"));
    }

    @Test
    public void offerFollowsDurationTier() {
        seed("rockstar", DEVICE, "mapesa", 20000);
        WebStandIn.addVideo(VIDEO, "My video", "https://www.youtube.com/@me", "https://i.example/t.jpg");
        // Each pair is a seconds value set on the second seek bar and the offer the node must then
        // carry, from 50 → 95 up to 300 → 750.
        int[][] tiers = {{50, 95}, {60, 115}, {90, 200}, {120, 290}, {150, 340}, {200, 590}, {250, 625}, {300, 750}};
        ChannelActivity home = launch();
        for (int[] tier : tiers) {
            // Every round uses the same home screen and the first slot, so the node and account
            // fields are expected to change to this round's duration.
            CreateActivity c = create(home, R.id.views_only);
            seek(c, R.id.text_b, tier[0]);
            // The watch?v= form with an extra &t parameter must still yield the bare id.
            submit(ordinary(c), "https://www.youtube.com/watch?v=" + VIDEO + "&t=5");
            // The account holds duration as a double and the node as any Number, so each store is
            // compared in its own type.
            await(() -> Double.valueOf(tier[0]).equals(doc("rockstar", DEVICE).get("duration"))
                    && ((Number) node("CampTangaza/" + DEVICE).get("duration")).intValue() == tier[0]);
            assertEquals((long) tier[1], node("CampTangaza/" + DEVICE).get("offer"));
            assertEquals("yes", node("CampTangaza/" + DEVICE).get("views_only"));
        }
        // Unlike the second-slot flow, these first-slot submissions leave no Message on the
        // account.
        assertFalse(doc("rockstar", DEVICE).containsKey("Message"));
    }

    @Test
    public void badLinkUnknownVideoNoNetworkAndFailedWrites() {
        seed("rockstar", DEVICE, "mapesa", 5000);
        OrdinaryActivity o = ordinary(create(R.id.subs));
        // Without a scheme the link is rejected on the field, before any lookup.
        submit(o, "youtu.be/" + VIDEO);
        assertEquals("Enter a valid link", ((EditText) o.findViewById(R.id.edittext1)).getError().toString());
        // The video is not yet known to WebStandIn, so the lookup fails with the generic error.
        submit(o, "https://youtu.be/" + VIDEO);
        assertEquals("An Error occurred", awaitToast());
        // With WebStandIn offline the lookup cannot connect, and no campaign node appears.
        WebStandIn.setOnline(false);
        WebStandIn.addVideo(VIDEO, "My video", "https://www.youtube.com/@me", "https://i.example/t.jpg");
        submit(o, "https://youtu.be/" + VIDEO);
        assertEquals("Connection unreachable", awaitToast());
        assertNull(node("CampTangaza/" + DEVICE));

        // The campaign write fails; then only the balance write fails: each time the progress ends.
        WebStandIn.setOnline(true);
        // With Firestore offline the first write fails, so no node is written and the progress
        // dialog closes.
        FirebaseFirestore.setOfflineForTests(true);
        submit(o, "https://youtu.be/" + VIDEO);
        assertEquals("An Error occurred", awaitToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(node("CampTangaza/" + DEVICE));
        FirebaseFirestore.setOfflineForTests(false);
        // The listener turns Firestore offline as soon as the account document shows this video
        // id, so the campaign fields and the CampTangaza node land while the later balance update
        // fails.
        FirebaseFirestore.getInstance().collection("rockstar").document(DEVICE).addSnapshotListener((s, e) -> {
            if (VIDEO.equals(s.getData().get("videoID"))) FirebaseFirestore.setOfflineForTests(true);
        });
        submit(o, "https://youtu.be/" + VIDEO);
        assertEquals("An Error occurred", awaitToast());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(VIDEO, node("CampTangaza/" + DEVICE).get("video_id"));
        FirebaseFirestore.setOfflineForTests(false);
        // The balance is still the seeded long 5000, not a recomputed double.
        assertEquals(5000L, doc("rockstar", DEVICE).get("mapesa"));
    }

    @Test
    public void duplicateAccountCheck() {
        seed("rockstar", DEVICE, "mapesa", 5000);
        ordinary(create(R.id.subs));
        AtomicReference<String> id = new AtomicReference<>();
        // Reads the AppSet id that keys the install's "global" document.
        AppSet.getClient(RuntimeEnvironment.getApplication()).getAppSetIdInfo()
                .addOnSuccessListener(i -> id.set(i.getId()));
        idle();
        // Opening OrdinaryActivity records this install under that id, linked to DEVICE, with
        // createCamp true.
        Map<String, Object> global = doc("global", id.get());
        assertEquals(id.get(), global.get("globalID"));
        assertEquals(true, global.get("createCamp"));
        assertEquals(DEVICE, global.get("UID"));

        // Any status on the global document makes the next visit write the duplicate-account
        // message onto the account and close the screen.
        seed("global", id.get(), "status", "held");
        OrdinaryActivity o = ordinary(create(R.id.subs));
        assertEquals(MessageDialogs.duplicateAccountMessage, doc("rockstar", DEVICE).get("status"));
        assertTrue(o.isFinishing());
    }
}
