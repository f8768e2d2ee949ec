/*
 * Robolectric tests for ContactActivity and AdminCampaignActivity, both reached from the home
 * screen drawer. They cover feedback validation and one-time submission, and the rows and toolbar
 * menu items that start dial, mail, web and app screens. They also cover the long-press code that
 * opens the admin screen, and the admin actions that fetch, ban and unban rockstar and global
 * documents and end a campaign. Writes are checked by reading back documents and database nodes
 * after idling.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ContactAdminTest extends AppTest {

    /** Home screen, drawer "Contact": the contact screen as the app opens it. */
    static ContactActivity contact() {
        ChannelActivity home = launch();
        home.findViewById(R.id.help_line).performClick();
        return follow(home, ContactActivity.class);
    }

    static EditText input(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText(text);
        return field;
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void feedbackIsSentOnceAndKeptWhenTheWriteFails() {
        ContactActivity contact = contact();
        // Whitespace-only text is rejected before any write is made.
        EditText text = input(contact, R.id.edittext1, "   ");
        click(contact, R.id.button1);
        assertEquals("Enter valid feedback", toast());

        // The next database write fails: the text and the enabled field are kept, and nothing is
        // stored under Feedback.
        FirebaseDatabase.failNextWriteForTests();
        input(contact, R.id.edittext1, "Great app");
        click(contact, R.id.button1);
        assertEquals("Failed", toast());
        assertTrue(text.isEnabled());
        assertEquals("Great app", text.getText().toString());
        assertNull(value("Feedback"));

        // This click does not idle, so the field is seen disabled while the write is in flight;
        // the idle below completes it.
        contact.findViewById(R.id.button1).performClick();
        assertFalse(text.isEnabled());
        idle();
        // The feedback is stored at Feedback/App/DEVICE as a single Message entry, and the field
        // is cleared and re-enabled.
        assertEquals(Map.of("Message", "Great app"), value("Feedback/App/" + DEVICE));
        assertEquals("Feedback sent", toast());
        assertEquals("", text.getText().toString());
        assertTrue(text.isEnabled());

        // A second submission is refused because feedback already exists for this device, so the
        // stored message stays the first one.
        input(contact, R.id.edittext1, "Again");
        click(contact, R.id.button1);
        assertEquals("We've already received your feedback", toast());
        assertEquals("", text.getText().toString());
        assertEquals(Map.of("Message", "Great app"), value("Feedback/App/" + DEVICE));
    }

    @Test
    public void contactRowsAndMenuOpenTheirScreens() {
        ContactActivity contact = contact();
        click(contact, R.id.call_support);
        Intent dial = next(contact);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        click(contact, R.id.send_mail);
        Intent mail = next(contact);
        assertEquals("mailto:support@contact.example", mail.getDataString());
        assertEquals("Feedback service", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(contact, R.id.message_us);
        assertEquals("https://wa.me/message/EXAMPLE", next(contact).getDataString());
        click(contact, R.id.faqs);
        assertEquals(FaqActivity.class.getName(), next(contact).getComponent().getClassName());

        MenuBuilder menu = (MenuBuilder) ((Toolbar) contact.findViewById(R.id._toolbar)).getMenu();
        // Menu items by index: 0 opens FastActivity with PUSH "Exception", 1 opens
        // BuyTokensActivity on page "1", and 2 opens AppDataActivity.
        menu.performItemAction(menu.getItem(0), 0);
        Intent fast = next(contact);
        assertEquals(FastActivity.class.getName(), fast.getComponent().getClassName());
        assertEquals("Exception", fast.getStringExtra("PUSH"));
        menu.performItemAction(menu.getItem(1), 0);
        Intent coins = next(contact);
        assertEquals(BuyTokensActivity.class.getName(), coins.getComponent().getClassName());
        assertEquals("1", coins.getStringExtra("page"));
        menu.performItemAction(menu.getItem(2), 0);
        assertEquals(AppDataActivity.class.getName(), next(contact).getComponent().getClassName());
    }

    @Test
    public void onlyTheSecretCodeOpensTheAdminScreen() {
        ContactActivity contact = contact();
        input(contact, R.id.edittext1, "Admin");
        // The code is checked on long press, not on click; any other text starts nothing.
        contact.findViewById(R.id.button1).performLongClick();
        assertNull(next(contact));
        input(contact, R.id.edittext1, MessageDialogs.adminFlag);
        contact.findViewById(R.id.button1).performLongClick();
        assertEquals(AdminCampaignActivity.class.getName(), next(contact).getComponent().getClassName());
    }

    static AdminCampaignActivity admin() {
        ContactActivity contact = contact();
        input(contact, R.id.edittext1, MessageDialogs.adminFlag);
        contact.findViewById(R.id.button1).performLongClick();
        return follow(contact, AdminCampaignActivity.class);
    }

    @Test
    public void adminFetchesBansAndUnbansAccounts() {
        // u1 links to the global document g1 through its globalID field.
        seed("rockstar", "u1", "mapesa", 500, "premium", true, "globalID", "g1");
        seed("global", "g1", "owner", "u1");
        AdminCampaignActivity admin = admin();
        input(admin, R.id.idRockstar, "u1");
        click(admin, R.id.requestRockstar);
        // The fetched document is shown as its map text, and its globalID is copied into idGlobal
        // for the global actions.
        assertTrue(text(admin, R.id.dataRockstar).contains("globalID=g1"));
        assertEquals("g1", text(admin, R.id.idGlobal));

        // A ban writes a status message; removing it leaves only mapesa 0 and globalID, dropping
        // premium and status.
        click(admin, R.id.banRockstar);
        assertTrue(doc("rockstar", "u1").get("status").toString().startsWith("We have detected unusual"));
        assertEquals("Banned locally", toast());
        click(admin, R.id.removeBanRockstar);
        assertEquals(Map.of("mapesa", 0L, "globalID", "g1"), doc("rockstar", "u1"));
        assertEquals("Removed ban locally", toast());

        click(admin, R.id.requestGlobal);
        assertEquals("{owner=u1}", text(admin, R.id.dataGlobal));
        click(admin, R.id.banGlobal);
        assertEquals("Account error, contact us to get your account fixed.", doc("global", "g1").get("status"));
        assertEquals("Banned globally", toast());
        click(admin, R.id.removeBanGlobal);
        assertEquals(Map.of("owner", "u1"), doc("global", "g1"));
        assertEquals("Removed banned globally", toast());
    }

    @Test
    public void adminEndsACampaignOnlyWhenOverIsKnown() {
        // u1 has over 4.0 and impressions 2.0; after ending, impressions must read 5.0 in the
        // rockstar document and 5 in CampTangaza/u1.
        seed("rockstar", "u1", "over", 4.0, "impressions", 2.0);
        seed("rockstar", "u2", "impressions", 2.0);
        FirebaseDatabase.getInstance().getReference("CampTangaza/u1")
                .updateChildren(Map.of("impressions", 2, "offer", 100));
        AdminCampaignActivity admin = admin();
        input(admin, R.id.idRockstar, "u1");
        click(admin, R.id.endCampaign);
        assertEquals(5.0, doc("rockstar", "u1").get("impressions"));
        assertEquals(Map.of("impressions", 5L, "offer", 100L), value("CampTangaza/u1"));
        // showedToast matches any toast shown so far, because "Feed updated" follows "Ended
        // campaign".
        assertTrue(ShadowToast.showedToast("Ended campaign"));
        assertEquals("Feed updated", toast());

        input(admin, R.id.idRockstar, "u2");
        // u2 has no over field, so nothing is written and its document keeps impressions 2.0.
        click(admin, R.id.endCampaign);
        assertEquals("Over not available", toast());
        assertEquals(Map.of("impressions", 2.0), doc("rockstar", "u2"));
    }
}
