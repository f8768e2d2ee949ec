/*
 * Handles a failed feedback write. It re-enables the input so the kept text can be resent, closes
 * the progress dialog and shows "Failed". feedbackSent is left unchanged, so a retry is allowed.
 */
package com.belvaFen.Weist;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

class FeedbackFailureListener implements OnFailureListener {
    final ContactActivity activity;
    final MessageDialogs messageDialogs;

    FeedbackFailureListener(ContactActivity activity, MessageDialogs dialogs) {
        this.activity = activity;
        messageDialogs = dialogs;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        activity.feedbackInput.setEnabled(true);
        messageDialogs.dismissDialog();
        ViewStyler.showToast(activity.getApplicationContext(), "Failed");
    }
}
