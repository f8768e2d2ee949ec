/*
 * Checks two entry points: a launcher start must reach a resumed home screen with a three-item
 * bottom bar and set up a new device's records, and DebugActivity must show the error text it was
 * started with.
 */
package com.belvaFen.Weist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import androidx.lifecycle.Lifecycle;

import com.google.android.gms.appset.AppSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensHomeWhereANewAccountGetsItsWelcome() {
        ChannelActivity home = launch();
        assertEquals(Lifecycle.State.RESUMED, home.getLifecycle().getCurrentState());
        Menu menu = ((BottomNavigationView) home.findViewById(R.id.nav_bar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Home", menu.getItem(0).getTitle().toString());
        assertEquals("Add coins", menu.getItem(1).getTitle().toString());
        assertEquals("Analytics", menu.getItem(2).getTitle().toString());

        // A new device starts with 950 in "mapesa" of its rockstar document, and the first
        // dialog's text must begin with "WELCOME|".
        assertEquals(950L, doc("rockstar", DEVICE).get("mapesa"));
        assertTrue(dialog().startsWith("WELCOME|"));
        AtomicReference<String> id = new AtomicReference<>();
        // The App Set ID arrives through a task listener, so idle() has to run before id holds it;
        // the "global" document keyed by that id must then point back to this device.
        AppSet.getClient(home).getAppSetIdInfo().addOnSuccessListener(i -> id.set(i.getId()));
        idle();
        assertEquals(map("globalID", id.get(), "UID", DEVICE), doc("global", id.get()));
    }

    @Test
    public void debugScreenShowsCrashText() {
        Intent intent = new Intent().putExtra("error", "java.lang.IllegalStateException: boom");
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent.setClassName(
                "com.belvaFen.Weist", DebugActivity.class.getName())).setup().get();
        assertEquals("java.lang.IllegalStateException: boom", text(debug, R.id.error_text));
    }
}
