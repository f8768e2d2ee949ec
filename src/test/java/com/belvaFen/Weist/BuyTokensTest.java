/*
 * Robolectric tests for BuyTokensActivity. Each test seeds the device's rockstar document, opens
 * the screen with a page extra, and checks tabs, back handling, account messages and holds,
 * prices, the purchase of every coin pack and the upgrade, pending or unverified purchases, the
 * referral link and the offline case. Purchases are driven through BillingClient's test controls.
 * Results are read back from the rockstar document, the payment database node and the visible
 * views.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import web.WebStandIn;

public class BuyTokensTest extends AppTest {
    /**
     * The coins each pack adds; COINS, OPTIONS and PRICES are parallel arrays indexed by pack
     * number minus one, so pack 3 adds 9500.
     */
    static final int[] COINS = {1800, 4900, 9500, 21500, 45000, 84999, 171999, 354999};
    static final int[] OPTIONS = {R.id.linear1, R.id.linear2, R.id.linear3, R.id.linear4,
            R.id.linear5, R.id.linear6, R.id.linear7, R.id.linear8};
    static final int[] PRICES = {R.id.price1, R.id.price2, R.id.price3, R.id.price4,
            R.id.price5, R.id.price6, R.id.price7, R.id.price8};

    static String product(int n) {
        // Pack 1 has no suffix and packs 2 and up append their number, so pack 5 gives
        // campaign_tokens5.
        return n == 1 ? "campaign_tokens" : "campaign_tokens" + n;
    }

    /** Opens the screen as ChannelActivity does (page extra "1" to "4"), before any answer arrives. */
    static BuyTokensActivity opening(String page) {
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), BuyTokensActivity.class)
                .putExtra("page", page);
        // There is no idle here, so the screen is returned before queued results such as prices or
        // account data arrive.
        return Robolectric.buildActivity(BuyTokensActivity.class, intent).setup().get();
    }

    static BuyTokensActivity open(String page) {
        BuyTokensActivity a = opening(page);
        idle();
        return a;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> payment() {
        // Reads the database node payment/DEVICE; null when nothing has been written there.
        return (Map<String, Object>) value("payment/" + DEVICE);
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The latest dialog shown that holds the view. */
    static Dialog dialog(int id) {
        Dialog found = null;
        // Scans every dialog shown so far and keeps the last match, so the newest dialog holding
        // the view wins whether or not it is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(id) != null) found = d;
        return found;
    }

    static void option(BuyTokensActivity a, int n) {
        // The option is looked up under layout1, so only that page's purchase options can match.
        a.findViewById(R.id.layout1).findViewById(OPTIONS[n - 1]).performClick();
    }

    @Test
    public void screenOpensOnPageShowsBalanceAndBackGoesToFirstTab() {
        seed("rockstar", DEVICE, "mapesa", 2500);
        BuyTokensActivity a = open("3");
        TabLayout tabs = a.tabLayout;
        assertEquals(3, tabs.getTabCount());
        assertEquals("Buy coins", tabs.getTabAt(0).getText().toString());
        assertEquals("Watch Ad", tabs.getTabAt(1).getText().toString());
        assertEquals("Referral", tabs.getTabAt(2).getText().toString());
        // Page "3" selects the third tab, at index 2; below, page "2" selects index 1.
        assertEquals(2, a.viewPager.getCurrentItem());
        assertEquals("$ 2500", text(a, R.id.balance));
        assertTrue(texts(a.viewPager).contains("Create referral link"));

        // Back on a later tab first returns to tab 0 without finishing; only the toolbar arrow
        // closes the screen.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertEquals(0, a.viewPager.getCurrentItem());
        assertFalse(a.isFinishing());
        a.findViewById(R.id.imageview1).performClick(); // the toolbar's back arrow
        assertTrue(a.isFinishing());

        assertEquals(1, open("2").viewPager.getCurrentItem());
    }

    @Test
    public void accountMessageAndHold() {
        // The Message HTML is shown as plain text, so "<b>News</b>" reads "News".
        seed("rockstar", DEVICE, "mapesa", 10, "MessageTitle", "Hello", "Message", "<b>News</b>",
                "MessageButton", "Read", "actionLink", "https://home.example/news");
        BuyTokensActivity a = open("1");
        Dialog d = dialog(R.id.my_title);
        assertEquals("Hello", text(d, R.id.my_title));
        assertEquals("News", text(d, R.id.my_body));
        assertEquals("Read", text(d, R.id.my_accept));
        d.findViewById(R.id.my_accept).performClick();
        idle();
        assertFalse(d.isShowing());
        // Accepting removes Message from the account document and opens actionLink as a view
        // intent.
        assertFalse(doc("rockstar", DEVICE).containsKey("Message"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://home.example/news", view.getDataString());

        // A status field is shown as the body of an "Account on hold" dialog the next time the
        // screen opens.
        seed("rockstar", DEVICE, "status", "Suspicious activity");
        open("1");
        assertEquals("Account on hold", text(dialog(R.id.my_title), R.id.my_title));
        assertEquals("Suspicious activity", text(dialog(R.id.my_title), R.id.my_body));
    }

    @Test
    public void pricesByIdAndEachOptionBuysItsPack() {
        seed("rockstar", DEVICE, "mapesa", 100);
        BuyTokensActivity a = opening("1");
        // The store has not answered yet: a purchase option asks to wait and starts nothing.
        option(a, 1);
        assertEquals("Please wait..", ShadowToast.getTextOfLatestToast());
        assertNull(BillingClient.lastLaunchedProductId());
        // Product details arrive asynchronously, so the test waits until the last price leaves
        // "--".
        await(() -> !text(a, R.id.price8).equals("--"));
        long balance = 100;
        for (int n = 1; n <= 8; n++) {
            // The test store prices pack n at "$n.49", so pack 3 shows $3.49.
            assertEquals("$" + n + ".49", text(a, PRICES[n - 1]));
            option(a, n);
            assertEquals(product(n), BillingClient.lastLaunchedProductId());
            BillingClient.completePurchase(product(n));
            idle();
            // The running total goes 100, then 1900 after pack 1, then 6800 after pack 2, and so
            // on.
            balance += COINS[n - 1];
            Map<String, Object> account = doc("rockstar", DEVICE);
            // After a purchase the balance is stored as a double even though it was seeded as an
            // int, hence the cast.
            assertEquals((double) balance, account.get("mapesa"));
            assertEquals("$ " + balance, text(a, R.id.balance));
            assertEquals(true, account.get("premium"));
            assertTrue(account.get("Currency").toString().startsWith("$"));
        }
        // payment records premium but never the balance.
        assertEquals(true, payment().get("premium"));
        assertFalse(payment().containsKey("mapesa"));
    }

    @Test
    public void upgradeDialogAndPurchaseFoundOnResume() {
        seed("rockstar", DEVICE, "mapesa", 700);
        // The upgrade purchase already exists when the screen opens and is picked up on resume; it
        // sets premium and a message but leaves mapesa at 700.
        BillingClient.completePurchase("account_upgrade");
        BuyTokensActivity a = open("4");
        Map<String, Object> account = doc("rockstar", DEVICE);
        assertEquals(700.0, account.get("mapesa"));
        assertEquals("ACCOUNT UPGRADED", account.get("MessageTitle"));
        assertEquals(true, account.get("premium"));
        assertEquals("ACCOUNT UPGRADED", payment().get("MessageTitle"));
        assertEquals("ACCOUNT UPGRADED", text(dialog(R.id.my_title), R.id.my_title));

        // The upgrade dialog shows only after product details arrive, so the test waits for it.
        await(() -> dialog(R.id.upgradeButton) != null);
        Dialog upgrade = dialog(R.id.upgradeButton);
        assertEquals("Upgrade ($4.99)", text(upgrade, R.id.upgradeButton));
        upgrade.findViewById(R.id.upgradeButton).performClick();
        assertFalse(upgrade.isShowing());
        assertEquals("account_upgrade", BillingClient.lastLaunchedProductId());
    }

    @Test
    public void cancelledPendingAndUnverifiedPurchasesCreditNothing() {
        // sCounties/pLocation lists the locations, and the account's Location "East" is on that
        // list.
        FirebaseDatabase.getInstance().getReference("sCounties").updateChildren(Map.of("pLocation", "North,East"));
        seed("rockstar", DEVICE, "mapesa", 300, "Location", "East");
        BuyTokensActivity a = open("1");
        await(() -> !text(a, R.id.price1).equals("--"));

        option(a, 1);
        // Neither a cancelled nor a pending purchase changes the balance or writes payment; 300
        // stays a Long because nothing rewrote it.
        BillingClient.cancelPurchase();
        BillingClient.completePendingPurchase("campaign_tokens");
        idle();
        assertEquals(300L, doc("rockstar", DEVICE).get("mapesa"));
        assertNull(payment());

        // A paid purchase from a location on the list, priced in "$", is held for checking.
        BillingClient.completePurchase("campaign_tokens");
        idle();
        Map<String, Object> account = doc("rockstar", DEVICE);
        // The held purchase leaves the balance unchanged, adds a PAYMENT PENDING message to the
        // account and a dialog, and writes a payment record marked for checking.
        assertEquals(300L, account.get("mapesa"));
        assertEquals("PAYMENT PENDING", account.get("MessageTitle"));
        assertEquals("Check this purchase", payment().get("purchase"));
        assertEquals("PAYMENT PENDING", text(dialog(R.id.my_title), R.id.my_title));
    }

    @Test
    public void referralLinkIsMadeSharedCopiedAndRecorded() {
        // Signs in so that the referral record has a user name; only the first word of the display
        // name is stored.
        FirebaseAuth.getInstance().signInForTests("Sam Tester", "sam@mail.example", null);
        seed("rockstar", DEVICE, "mapesa", 0);
        BuyTokensActivity a = open("3");
        a.findViewById(R.id.reffer).performClick();
        // Link creation is asynchronous, so the test waits until copy_key shows the link.
        await(() -> text(a, R.id.copy_key).length() > 0);
        String link = text(a, R.id.copy_key);
        // The code is whatever follows the link prefix and must be 8 characters long; the referral
        // document in rockstar is keyed by it.
        String code = link.replace("https://home.example/?", "");
        assertTrue(link.startsWith("https://home.example/?") && code.length() == 8);
        // The button is disabled once a link has been made.
        assertFalse(a.findViewById(R.id.reffer).isEnabled());
        Map<String, Object> record = doc("rockstar", code);
        assertEquals(DEVICE, record.get("id"));
        assertEquals(code, record.get("code"));
        assertEquals("Sam", record.get("user_name"));

        String message = "Follow this link " + link + " to boost your YouTube views and subscribers";
        a.findViewById(R.id.share_link).performClick();
        // Sharing goes through a chooser that carries the send intent in EXTRA_INTENT; copy puts
        // the same message on the clipboard.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineShowsDialogAndReferralFails() {
        // The web layer goes offline before the screen opens, so the offline dialog shows and
        // referral creation reports "Connection error" without filling copy_key.
        WebStandIn.setOnline(false);
        seed("rockstar", DEVICE, "mapesa", 0);
        BuyTokensActivity a = open("3");
        await(() -> dialog(R.id.mdHeading) != null);
        assertEquals("Device is offline", text(dialog(R.id.mdHeading), R.id.mdHeading));
        a.findViewById(R.id.reffer).performClick();
        await(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, text(a, R.id.copy_key).length());
    }
}
