/*
 * Exercises FastActivity, the premium campaign screen, under Robolectric. It follows the account
 * document in "rockstar" for balance and campaign analytics. It offers priced tiers that check
 * coins and premium status. A submitted video link charges the account and writes the shared
 * "fastCampaign/stream" document, ending the previous owner's campaign. Helpers start the screen
 * through an ActivityController so lifecycle steps can be driven, and read dialog texts from the
 * latest AlertDialog's view.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.appset.AppSet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import web.WebStandIn;

public class FastTest extends AppTest {
    static final String OWNER = "owner2";

    /** Starts FastActivity as the drawer link does: PUSH is the current premium campaign's owner. */
    static FastActivity start() {
        return starting().get();
    }

    static ActivityController<FastActivity> starting() {
        Intent intent = new Intent().setClassName("com.belvaFen.Weist", FastActivity.class.getName())
                .putExtra("PUSH", OWNER);
        // setup runs create, start and resume; the controller is returned so a test can later
        // pause, stop and destroy the same instance.
        ActivityController<FastActivity> fast = Robolectric.buildActivity(FastActivity.class, intent).setup();
        // Idling lets the document listener deliver its first snapshot before the test reads the
        // screen.
        idle();
        return fast;
    }

    static String text(View root, int id) {
        // Takes a View root so dialog contents can be read the same way as activity views.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Intent dialogButton(FastActivity fast, String title, String body, String button) {
        // Reads the dialog's content view through its shadow, checks the three texts, then presses
        // its action button and returns whatever activity that press started.
        View d = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(title, text(d, R.id.title_offline));
        assertEquals(body, text(d, R.id.text_offline));
        assertEquals(button, text(d, R.id.connect_offline));
        d.findViewById(R.id.connect_offline).performClick();
        return shadowOf(fast).getNextStartedActivity();
    }

    @Test
    public void accountAndAnalyticsFollowTheDocument() {
        seed("rockstar", DEVICE, "mapesa", 1000L);
        FastActivity fast = start();
        // The balance shows as "$ " plus the stored number; with no campaign fields the analytics
        // holder stays hidden.
        assertEquals("$ 1000", text(fast, R.id.balance));
        assertEquals(View.GONE, fast.findViewById(R.id.holder).getVisibility());

        // Seeding campaign fields updates the open screen through its listener, with no restart.
        seed("rockstar", DEVICE, "mapesa", 2000L, "FastCamp", "false", "videoID", "abcdefghijk",
                "fastImpressions", 37L, "target", "1100 views and subscribers", "fastTitle", "My video",
                "fastIcon", "android.resource://com.belvaFen.Weist/" + R.drawable.icon);
        assertEquals("$ 2000", text(fast, R.id.balance));
        assertEquals(View.VISIBLE, fast.findViewById(R.id.holder).getVisibility());
        assertEquals(View.GONE, fast.findViewById(R.id.holder2).getVisibility());
        assertEquals("My video", text(fast, R.id.title));
        assertEquals("1100 views and subscribers", text(fast, R.id.target));
        assertEquals("37", text(fast, R.id.clicks));
        // FastCamp "false" reads as Completed and "true" as Live, as the next seed shows.
        assertEquals("Completed", text(fast, R.id.status));
        // The thumbnail is loaded from fastIcon asynchronously, so the test waits for a bitmap.
        await(() -> ((ImageView) fast.findViewById(R.id.thumbIcon)).getDrawable() instanceof BitmapDrawable);
        seed("rockstar", DEVICE, "FastCamp", "true");
        assertEquals("Live", text(fast, R.id.status));

        fast.findViewById(R.id.open).performClick();
        // The open button builds a youtu.be link from videoID.
        Intent open = shadowOf(fast).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://youtu.be/abcdefghijk", open.getDataString());

        // A closed screen no longer follows the document.
        ActivityController<FastActivity> closed = starting();
        // After destroy this instance no longer follows the document, so its balance stays at the
        // $ 2000 it had when started.
        closed.pause().stop().destroy();
        seed("rockstar", DEVICE, "mapesa", 3000L);
        assertEquals("$ 2000", text(closed.get(), R.id.balance));

        // A status on the account closes the still-open screen.
        seed("rockstar", DEVICE, "status", "On hold");
        assertTrue(fast.isFinishing());
    }

    @Test
    public void listenerErrorSignsOut() {
        FirebaseAuth.getInstance().signInForTests("Ann Lee", "ann@example.com", null);
        // With Firestore offline the document listener reports an error, which signs the user out
        // and opens MainActivity.
        FirebaseFirestore.setOfflineForTests(true);
        FastActivity fast = start();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(),
                shadowOf(fast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tiersCheckBalanceAndPremium() {
        seed("rockstar", DEVICE, "mapesa", 50000L);
        FastActivity fast = start();
        // With 50000 coins linear5 asks for 310000 more, so that tier costs 360000.
        fast.findViewById(R.id.linear5).performClick();
        assertEquals("You need 310000 more coins to run this campaign.",
                text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.text_offline));
        // linear3 asks for 35000 more, making it the 85000 tier; its button leads to page "1".
        fast.findViewById(R.id.linear3).performClick();
        Intent coins = dialogButton(fast, "Insufficient balance",
                "You need 35000 more coins to run this campaign.", "Get coins");
        assertEquals(BuyTokensActivity.class.getName(), coins.getComponent().getClassName());
        assertEquals("1", coins.getStringExtra("page"));

        // linear2 checks premium: without it the dialog offers the upgrade page "4".
        fast.findViewById(R.id.linear2).performClick();
        Intent upgrade = dialogButton(fast, "Account upgrade", "To start running premium campaigns, upgrade "
                + "your account to premium and access unlimited features.", "Upgrade now");
        assertEquals(BuyTokensActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("4", upgrade.getStringExtra("page"));

        // Once premium is true the same tier opens the link sheet instead of a dialog.
        seed("rockstar", DEVICE, "premium", true);
        fast.findViewById(R.id.linear2).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.edittext1));
    }

    /** Premium account with 100000 coins; opens the 85000 tier's link sheet and submits the link. */
    static Dialog submit(FastActivity fast, String link) {
        // button2 opens the sheet and pick_select submits the text of edittext1; the sheet is
        // returned so callers can check its error or state.
        fast.findViewById(R.id.button2).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edittext1)).setText(link);
        sheet.findViewById(R.id.pick_select).performClick();
        return sheet;
    }

    @Test
    public void submittingStartsTheCampaign() {
        seed("rockstar", DEVICE, "mapesa", 100000L, "premium", true);
        // OWNER's FastCamp starts as "true" so the test can see the submission end that campaign.
        seed("rockstar", OWNER, "FastCamp", "true");
        WebStandIn.addVideo("abcdefghijk", "My video", "https://www.youtube.com/@me", "https://i.ytimg.com/t.jpg");
        FastActivity fast = start();

        // A link without a scheme is refused on the field and the sheet stays open.
        Dialog sheet = submit(fast, "youtu.be/abcdefghijk");
        assertEquals("Enter video link", ((EditText) sheet.findViewById(R.id.edittext1)).getError().toString());
        assertTrue(sheet.isShowing());

        sheet.findViewById(R.id.pick_dismiss).performClick();
        assertFalse(sheet.isShowing());
        submit(fast, "https://youtu.be/abcdefghijk");
        // Waits for the toast and for OWNER's FastCamp to turn "false", both written late in the
        // flow.
        await(() -> "Campaign added".equals(ShadowToast.getTextOfLatestToast()) && "false".equals(doc("rockstar", OWNER).get("FastCamp")));
        Map<String, Object> me = doc("rockstar", DEVICE);
        // 100000 − 85000 = 15000 coins left after the tier's cost.
        assertEquals(15000L, me.get("mapesa"));
        assertEquals("true", me.get("FastCamp"));
        assertEquals("abcdefghijk", me.get("videoID"));
        assertEquals(0L, me.get("fastImpressions"));
        // The 85000 tier's target text is "3000 views and subscribers".
        assertEquals("3000 views and subscribers", me.get("target"));
        assertEquals("My video", me.get("fastTitle"));
        assertEquals("https://i.ytimg.com/t.jpg", me.get("fastIcon"));
        // The stream document now points at this device's campaign, with the channel URL from the
        // video lookup as author.
        Map<String, Object> stream = doc("fastCampaign", "stream");
        assertEquals("abcdefghijk", stream.get("VideoID"));
        assertEquals(DEVICE, stream.get("campaignID"));
        assertEquals(0L, stream.get("fastImpressions"));
        assertEquals("3000 views and subscribers", stream.get("target"));
        assertEquals("https://www.youtube.com/@me", stream.get("author"));
        assertEquals("My video", stream.get("fastTitle"));
        assertEquals("https://i.ytimg.com/t.jpg", stream.get("fastIcon"));
        // On success the screen switches to its analytics tab, index 1, which shows the new
        // campaign as Live.
        assertEquals(1, fast.viewPager.getCurrentItem());
        assertEquals("Live", text(fast, R.id.status));
        assertEquals("$ 15000", text(fast, R.id.balance));
    }

    @Test
    public void createdCampaignIsAnnouncedAtHome() {
        seed("rockstar", DEVICE, "mapesa", 100000L, "premium", true);
        WebStandIn.addVideo("abcdefghijk", "My video", "https://www.youtube.com/@me", "https://i.ytimg.com/t.jpg");
        submit(start(), "https://youtu.be/abcdefghijk");
        await(() -> "Campaign added".equals(ShadowToast.getTextOfLatestToast()));
        // A new home screen finds the stream's campaignID equal to this device and announces it
        // with a toast.
        launch();
        assertEquals("Your Premium campaign is live", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void submitErrors() {
        seed("rockstar", DEVICE, "mapesa", 100000L, "premium", true);
        FastActivity fast = start();
        // This id is not registered with WebStandIn, so the lookup fails with "Invalid video
        // link".
        submit(fast, "https://youtu.be/zzzzzzzzzzz");
        await(() -> "Invalid video link".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
        WebStandIn.setOnline(false);
        submit(fast, "https://youtu.be/zzzzzzzzzzz");
        await(() -> "Network unreachable".equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure charges the account or writes the stream.
        assertEquals(100000L, doc("rockstar", DEVICE).get("mapesa"));
        assertNull(doc("fastCampaign", "stream").get("VideoID"));
    }

    @Test
    public void duplicateAccountCheck() {
        AtomicReference<String> appSetId = new AtomicReference<>();
        AppSet.getClient(RuntimeEnvironment.getApplication()).getAppSetIdInfo()
                .addOnSuccessListener(i -> appSetId.set(i.getId()));
        idle();
        FastActivity fast = start();
        // A fresh install is recorded in "global" and the screen stays open.
        assertFalse(fast.isFinishing());
        Map<String, Object> global = doc("global", appSetId.get());
        assertEquals(appSetId.get(), global.get("globalID"));
        assertEquals(true, global.get("createCamp"));
        assertEquals(DEVICE, global.get("UID"));

        // A status on the global record makes the screen finish and write the duplicate message to
        // the account.
        seed("global", appSetId.get(), "status", "flagged");
        fast = start();
        assertTrue(fast.isFinishing());
        assertEquals(MessageDialogs.duplicateAccountMessage, doc("rockstar", DEVICE).get("status"));
    }

    @Test
    public void drawerLinkInfoCardAndBack() {
        ChannelActivity home = launch();
        home.findViewById(R.id.fast_campaign).performClick();
        FastActivity fast = follow(home, FastActivity.class);
        // The account that launch leaves behind shows 950 coins.
        assertEquals("$ 950", text(fast, R.id.balance));
        // Closing the info card is remembered: a newly started FastActivity also has it hidden.
        fast.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, fast.findViewById(R.id.info).getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.info).getVisibility());

        fast.tabLayout.getTabAt(1).select();
        assertEquals(1, fast.viewPager.getCurrentItem());
        // Back on the second tab returns to the first tab instead of finishing; imageview5 is what
        // closes the screen.
        fast.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(fast.isFinishing());
        assertEquals(0, fast.viewPager.getCurrentItem());
        fast.findViewById(R.id.imageview5).performClick();
        assertTrue(fast.isFinishing());
    }
}
