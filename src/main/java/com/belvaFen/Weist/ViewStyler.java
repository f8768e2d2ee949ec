/*
 * Static helpers for the app's views: package checks, toasts, rounded and ripple backgrounds built
 * from hex colour strings, and in-place sorting of lists of maps by one key. The class also holds
 * shared field-name strings.
 */
package com.belvaFen.Weist;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class ViewStyler
{
    /**
     * balanceField names the Firestore field that VideoActivity increments when it pays rewards.
     */
    public static String

            accountUpgradeKey = "account_upgrade",
            campaignTokensKey = "campaign_tokens",
            globalKey = "global",
            accountUpgradedTitle = "ACCOUNT UPGRADED",
            googleClientId = "YOUR_GOOGLE_CLIENT_ID",
            balanceField = "mapesa";

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which gives false; an
     * installed package reports its enabled flag.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showPleaseWait(Context context) {
        Toast.makeText(context, "Please wait..", Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void styleCardBackground(double tl, double tr, double br, double bl, String backgroundcolor, double strokeSize, String strokecolor, double elevation, View view) {

        GradientDrawable gd = new GradientDrawable();
        // Colours must be parseable strings such as "#ffffff"; Color.parseColor throws
        // IllegalArgumentException otherwise.
        gd.setColor(Color.parseColor(backgroundcolor));
        gd.setStroke((int)strokeSize, Color.parseColor(strokecolor));

        // Radii come in x,y pairs per corner, clockwise from top-left, and are truncated to whole
        // pixels, so 7.9 becomes 7.
        gd.setCornerRadii(new float[]{(int)tl, (int)tl, (int)tr, (int)tr, (int) br, (int)br, (int)bl, (int)bl});
        view.setBackground(gd);
        view.setElevation((int)elevation);

    }

    public static void styleRippleBackground(View view, String color, String rippleColor, double cornerRadius, double border_width, String border_color) {

        GradientDrawable rd = new GradientDrawable();
        rd.setColor(Color.parseColor(color)); rd.setCornerRadius((float) cornerRadius);
        // The border colour works with or without a leading "#", so "000000" and "#000000" both
        // give black; the other two colours need the "#".
        rd.setStroke((int)border_width, Color.parseColor("#".concat(border_color.replace("#",""))));

        // One empty state set matches every state, so the ripple colour always applies.
        ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}},new int[]{Color.parseColor(rippleColor)});
        RippleDrawable ripple = new RippleDrawable(colorStateList, rd, null);
        view.setBackground(ripple);

    }

    /**
     * Numeric mode compares values as ints and text mode compares them lexicographically, so "10"
     * sorts before "9" as text but after it as numbers. Descending order swaps the operands, and a
     * missing key or a non-integer value throws.
     */
    private static int compareMapValues(boolean numeric, String key, boolean ascending, HashMap<?, ?> x, HashMap<?, ?> y) {
        if (numeric) {
            if (ascending) {
                return Integer.compare(Integer.parseInt( Objects.requireNonNull(x.get(key)).toString()), Integer.parseInt( Objects.requireNonNull(y.get(key)).toString()));
            } else {
                return Integer.compare(Integer.parseInt( Objects.requireNonNull(y.get(key)).toString()), Integer.parseInt( Objects.requireNonNull(x.get(key)).toString()));
            }
        } else {
            if (ascending) {
                return  Objects.requireNonNull(x.get(key)).toString().compareTo(Objects.requireNonNull(y.get(key)).toString());
            } else {
                return  Objects.requireNonNull(y.get(key)).toString().compareTo(Objects.requireNonNull(x.get(key)).toString());
            }
        }
    }

    public static void sortMaps(ArrayList<HashMap<String, Object>> listToSort, String keyToUse,boolean numeric, boolean ascending) {
        // Sorts the caller's list in place; Collections.sort is stable, so entries with equal keys
        // keep their order.
        Collections.sort(listToSort, (x, y) -> compareMapValues(numeric, keyToUse, ascending, x, y));
    }

}
