/*
 * Handles a successful feedback write. It sets feedbackSent so later submits are refused, shows a
 * confirmation, clears the input, closes the progress dialog, and only then re-enables the now
 * empty field.
 */
package com.belvaFen.Weist;

import com.google.android.gms.tasks.OnSuccessListener;

class FeedbackSuccessListener implements OnSuccessListener<Void> {
    final ContactActivity activity;
    final MessageDialogs messageDialogs;

    FeedbackSuccessListener(ContactActivity activity, MessageDialogs dialogs) {
        this.activity = activity;
        messageDialogs = dialogs;
    }

    @Override
    public void onSuccess(Void unused) {
        activity.feedbackSent = true;
        ViewStyler.showToast(activity.getApplicationContext(), "Feedback sent");
        activity.feedbackInput.setText("");
        messageDialogs.dismissDialog();
        activity.feedbackInput.setEnabled(true);
    }
}
