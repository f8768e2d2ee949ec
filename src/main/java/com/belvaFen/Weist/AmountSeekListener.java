/*
 * Relays slider moves in the subscriber dialog to CreateActivity, storing each progress value in
 * its subscribers field and echoing it in the dialog label; touch start and stop are ignored.
 */
package com.belvaFen.Weist;

import android.widget.SeekBar;
import android.widget.TextView;

class AmountSeekListener implements SeekBar.OnSeekBarChangeListener {
    final CreateActivity activity;
    final TextView valueView;

    AmountSeekListener(CreateActivity activity, TextView valueView) {
        this.activity = activity;
        this.valueView = valueView;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the live count changes here; text_a and total_cost update when the enter button
        // runs onSubscribersConfirmed.
        activity.subscribers = progress;
        valueView.setText(String.valueOf(progress));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
