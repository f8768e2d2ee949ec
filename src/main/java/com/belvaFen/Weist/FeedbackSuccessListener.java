package com.belvaFen.Weist;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Marks feedback as sent so later submits are refused, then clears the text and re-enables input.
 */
class FeedbackSuccessListener implements OnSuccessListener<Void> {
    final ContactActivity activity;
    final LoadingDialog messageDialogs;

    FeedbackSuccessListener(ContactActivity activity, LoadingDialog dialogs) {
        this.activity = activity;
        messageDialogs = dialogs;
    }

    @Override
    public void onSuccess(Void unused) {
        activity.feedbackSent = true;
        UiUtils.showMessage(activity.getApplicationContext(), "Feedback sent");
        activity.feedbackInput.setText("");
        messageDialogs.dismissDialog();
        activity.feedbackInput.setEnabled(true);
    }
}
