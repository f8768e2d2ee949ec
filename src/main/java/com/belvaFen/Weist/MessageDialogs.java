/*
 * Holds app-wide message and key strings, and shows or hides one blocking progress dialog tied to
 * the activity passed to the constructor. Call showProgress, then call dismissDialog once the work
 * ends.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;

import android.app.Activity;
import android.app.AlertDialog;

public class MessageDialogs{

    /**
     * VideoActivity uses adminAccountName as the Firestore collection name for both campaign and
     * balance documents.
     */
    public static String
            adminAccountName = "rockstar",
            statusKey= "status",
            messageTitleKey = "MessageTitle",
            messageKey = "Message",
            accountUpdatedMessage = "Your account was updated successfully. You can now run unlimited campaigns and explore more features in the app",
            paymentPendingMessage = "We are processing your payment. You will receive your purchased package once we validate your payment as legitimate. Else, your account may be placed on hold for sometime",
            duplicateAccountMessage = "Your device is holding previous account data. To merge accounts, reinstall this app, if this persists, contact us to get your account fixed now." ,
            supportPhoneUrl = "tel:+15550100",
            adminFlag = "Admin = true";

    private AlertDialog dialog;
    private final Activity activity;

    /**
     * Exceptions are swallowed here, including the NullPointerException raised when showProgress
     * has not run yet.
     */
    void dismissDialog() {
        try {
            dialog.dismiss();
        }
        catch (Exception ignored){}
    }

    /**
     * Each call builds a new dialog and overwrites the field, so a dialog still showing from an
     * earlier call can no longer be dismissed here. The user cannot cancel it either.
     */
    @SuppressLint("InflateParams")
    void showProgress() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.progress_dialog, null));
        builder.setCancelable(false);
        dialog = builder.create();
        try{
            dialog.show();
        }
        catch (Exception ignored){}
    }

    MessageDialogs(Activity context) {
        this.activity = context;
    }

}
