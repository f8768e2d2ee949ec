/*
 * Launches the app through launch(), then prints the home activity's class name and every text
 * under its window, and does the same for the latest dialog when one is still showing.
 */
package com.belvaFen.Weist;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The README's start: opens the app from its launcher and prints what the home screen shows. */
public class StartApp extends AppTest {

    @Test
    public void start() {
        ChannelActivity home = launch();
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        texts(home.getWindow().getDecorView()).forEach(System.out::println);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
        }
    }
}
