/*
 * Robolectric tests that walk the app-info, contact, FAQ and policy screens starting from the home
 * screen. Each test launches through MainActivity, clicks drawer, row or menu entries, and follows
 * the recorded intents with the AppTest helpers. The tests check the version and icon shown, the
 * page each row opens, that logout happens only on confirm, how the web pages load and close, and
 * that a merchCooperation crash handler is installed once the app runs.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class AppInfoTest extends AppTest {

    /** Clicks the view with the given id and returns the page the activity then opened. */
    static String opened(Activity a, int id) {
        // performClick runs the listener synchronously, so the intent is already recorded;
        // getNextStartedActivity also removes it, so the next call sees only the intent from the
        // next click.
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        // Requires an ACTION_VIEW intent; if the click started nothing, i is null and this line
        // throws instead.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** Clicks the view with the given id and starts the activity of that class it opened. */
    static <T extends Activity> T open(Activity a, int id, Class<T> type) {
        // An id of 0 skips the click, for an activity that some other action, such as a menu item,
        // has already started.
        if (id != 0) a.findViewById(id).performClick();
        return follow(a, type);
    }

    @Test
    public void appInfoFromDrawerShowsVersionAndOpensPages() {
        ChannelActivity home = launch();
        AppDataActivity info = open(home, R.id.app_info, AppDataActivity.class);

        assertEquals(R.drawable.icon, shadowOf(((ImageView) info.findViewById(R.id.u_pic))
                .getDrawable()).getCreatedFromResId());
        // texts collects the visible texts in tree order, and containsAll checks only that both
        // are present, not their order.
        assertTrue(texts(info.findViewById(R.id.toolbar))
                .containsAll(Arrays.asList("Weist", "265.220.235.verY.23")));
        assertEquals("https://play.google.com/store/apps/details?id=com.belvaFen.Weist",
                opened(info, R.id.update));
        assertEquals("https://site.example?id=" + DEVICE, opened(info, R.id.line1));
        assertEquals("https://site.example/faqs", opened(info, R.id.line2));
        assertEquals("https://site.example/rules", opened(info, R.id.line3));

        // imageview2 acts as the close control, and the screen must be finishing after it is
        // clicked.
        info.findViewById(R.id.imageview2).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void logoutFromContactMenuSignsOutOnlyOnConfirm() {
        ChannelActivity home = launch();
        ContactActivity contact = open(home, R.id.help_line, ContactActivity.class);
        MenuBuilder menu = (MenuBuilder) ((Toolbar) contact.findViewById(R.id._toolbar)).getMenu();
        // Menu item 2 starts AppDataActivity, which open then follows with id 0 because no click
        // is needed.
        menu.performItemAction(menu.getItem(2), 0);
        AppDataActivity info = open(contact, 0, AppDataActivity.class);
        // The sign-in happens after the screen is built, so a user exists when logout is pressed.
        FirebaseAuth.getInstance().signInForTests("Ann", "ann@mail.example", null);

        info.findViewById(R.id.logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View box = dialog.findViewById(R.id.linear_offline);
        assertEquals("Logout?", texts(box).get(0));
        // First pass: dismissing closes the dialog, keeps the user signed in and starts nothing.
        dialog.findViewById(R.id.dismiss_offline).performClick();
        assertFalse(dialog.isShowing());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(info).getNextStartedActivity());

        info.findViewById(R.id.logout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logout", texts(dialog.findViewById(R.id.connect_offline)).get(0));
        // Second pass confirms: the user is cleared and MainActivity starts on a fresh task.
        dialog.findViewById(R.id.connect_offline).performClick();
        assertFalse(dialog.isShowing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent main = shadowOf(info).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masking with both flags and comparing the result to both requires each flag to be set,
        // while other flags may also be present.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, main.getFlags() & task);
    }

    @Test
    public void rulesAndFaqPagesLoadAndClose() {
        ChannelActivity home = launch();
        FaqActivity faq = open(home, R.id.help_center, FaqActivity.class);
        // Two policy screens are opened from the same home screen: the first is later closed with
        // back, the second with the toolbar arrow.
        PolicyActivity byBack = open(home, R.id.policy, PolicyActivity.class);
        PolicyActivity policy = open(home, R.id.policy, PolicyActivity.class);

        Toolbar bar = policy.findViewById(R.id._toolbar);
        assertEquals("Rules & Policies", bar.getTitle().toString());
        WebView web = policy.findViewById(R.id.webview1);
        View loader = policy.findViewById(R.id.loader);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://cliprise.example/rules-mobile", url);
        // Before the load finishes, the loader shows and the WebView is gone; calling the client's
        // onPageFinished directly simulates completion and swaps the two.
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // The toolbar's navigation button is found as its ImageButton child and clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        assertTrue(policy.isFinishing());
        byBack.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(byBack.isFinishing());

        assertEquals("https://site.example/faqs",
                shadowOf((WebView) faq.findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    @Test
    public void crashHandlerIsInstalledAtStart() {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // The first argument is the failure message, so a mismatch reports the actual handler
        // class; the name must begin with merchCooperation's name followed by $$.
        assertTrue(h.getClass().getName(), h.getClass().getName()
                .startsWith(merchCooperation.class.getName() + "$$"));
    }
}
