/*
 * Relays slider moves in the duration dialog to CreateActivity, storing each progress value in
 * durationSeconds and showing it both in the dialog label and on the main screen.
 */
package com.belvaFen.Weist;

import android.widget.SeekBar;
import android.widget.TextView;

class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
    final CreateActivity activity;
    final TextView valueView;

    DurationSeekListener(CreateActivity activity, TextView valueView) {
        this.activity = activity;
        this.valueView = valueView;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.durationSeconds = progress;
        valueView.setText(String.valueOf(progress));
        // Unlike the subscriber listener, this updates text_b live; seconds_amount and total_cost
        // wait for onDurationConfirmed.
        activity.text_b.setText(String.valueOf(activity.durationSeconds));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
