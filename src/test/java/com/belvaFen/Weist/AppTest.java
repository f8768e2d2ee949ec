/*
 * Base class for the Robolectric tests. Before each test it resets the Firestore, database, auth,
 * billing and web state and fixes ANDROID_ID to DEVICE, so that account documents have a known
 * key. Static helpers drive the main looper and start activities the way the system would by
 * following recorded intents. Other helpers read texts from view trees and dialogs, and seed or
 * read Firestore documents and database values synchronously by idling after each asynchronous
 * call.
 */
package com.belvaFen.Weist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import web.WebStandIn;

/** Shared set-up: empty stand-ins, this device's id, and the web stand-in routing. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The ANDROID_ID fixed before each test; the screens key this device's documents and database
     * paths by it, as in payment/device1.
     */
    static final String DEVICE = "device1";

    @Before
    public void resetStandIns() {
        FirebaseFirestore.resetForTests();
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        BillingClient.reset();
        WebStandIn.start();
        WebStandIn.reset();
        // This is set before any activity is built, so MainActivity reads this id when it creates
        // the account document.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
    }

    static void idle() {
        // Runs every task queued on the main looper, including callbacks that background threads
        // posted with runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (requests run on their own thread). */
    static void await(BooleanSupplier condition) {
        // A ten-second limit, so a request that never answers fails the test with "timed out"
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling each round lets callbacks posted from RequestManager's threads run, and the
            // 20 ms sleep gives those threads time to post.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle drains any work posted during the round that made the condition true.
        idle();
    }

    /** Starts the app as Android does and follows MainActivity to the screen it opens. */
    static ChannelActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.belvaFen.Weist");
        // The launcher intent is resolved through the package manager; if nothing matches,
        // resolveActivity returns null and this line throws.
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.getComponentName());
        // setup drives create, start and resume; the idle then lets the account write complete, so
        // that MainActivity starts ChannelActivity.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return follow(main, ChannelActivity.class);
    }

    /** Starts the activity that the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails, naming what was actually started, when there is no intent, when the intent has no
        // component, or when it targets another class; the intent is consumed either way.
        if (next == null || next.getComponent() == null
                || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError(from + " started " + next + ", not " + type.getSimpleName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller.get();
    }

    /** The texts of the dialog shown last, joined by "|"; "" when none shows. */
    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts; visible texts A and B give "A|B".
        return d != null && d.isShowing() ? String.join("|", texts(d.getWindow().getDecorView())) : "";
    }

    /** The texts a view tree shows, in order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are skipped, so an EditText with no input adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** A map of the given key/value pairs. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read in pairs: an odd count throws ArrayIndexOutOfBoundsException at the
        // last key, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Merges the key/value pairs into the document collection/id. */
    static void seed(String collection, String id, Object... kv) {
        // The merge keeps existing fields, so seeding mapesa and then status leaves both on the
        // document.
        FirebaseFirestore.getInstance().collection(collection).document(id).set(map(kv), SetOptions.merge());
        idle();
    }

    /** The data of the document collection/id, or null. */
    static Map<String, Object> doc(String collection, String id) {
        // The AtomicReference is a holder the listener can write to; if idle does not deliver the
        // result, null is returned.
        AtomicReference<Map<String, Object>> out = new AtomicReference<>();
        FirebaseFirestore.getInstance().collection(collection).document(id).get()
                .addOnSuccessListener(d -> out.set(d.getData()));
        idle();
        return out.get();
    }

    /** The value of the database node at the path. */
    static Object value(String path) {
        AtomicReference<Object> out = new AtomicReference<>();
        // Reads the node once; a cancelled read leaves the result null.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out.set(s.getValue()); }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        return out.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The first WebView in a view tree, or null. */
    static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        // Searches depth first and returns the first match in child order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }
}
