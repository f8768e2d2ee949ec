package com.belvaFen.Weist;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import g3.c_2;

import h3.a_2;

import java.util.Map;
import java.util.Objects;

class WatchProgressListener extends a_2 {

    @Override
    @a.a_2("SetTextI18n")
    public void d(@NonNull c_2 youTubePlayer, float duration) {
        if (duration < 35) {
            messageView.setText("Watch this video for " + duration + " seconds to receive 800 coins for your next campaign.");
            listener.activity.watchSeconds = duration - 1;
            progressBar.setMax((int) listener.activity.watchSeconds);
        } else {
            messageView.setText("Watch this video for 35 seconds to receive 800 coins for your next campaign.");
            listener.activity.watchSeconds = 35;
            progressBar.setMax(35);
        }
    }

    @Override
    @a.a_2("SetText18n")
    public void g(@NonNull c_2 youTubePlayer, float time) {
        timeView.setText(String.valueOf((long) (listener.activity.watchSeconds - time)));
        progressBar.setProgress((int) time);

        if (time > listener.activity.watchSeconds) {
            selectView.setVisibility(View.VISIBLE);
            timeHolder.setVisibility(View.GONE);
            timeView.setText(String.valueOf((long) (time - 1)));
        }
    }

    @Override
    public void j(@NonNull c_2 youTubePlayer) {
        youTubePlayer.j(Objects.requireNonNull(
                videoMap.get("VideoID")
        ).toString(), 0.f);
        p13Bar.setVisibility(View.GONE);
    }

    final CampaignCompleteListener listener;
    final Map videoMap;
    final ProgressBar p13Bar;
    final TextView messageView;
    final ProgressBar progressBar;
    final TextView timeView;
    final TextView selectView;
    final FrameLayout timeHolder;

    WatchProgressListener(CampaignCompleteListener listener, Map m, ProgressBar p13, TextView txt, ProgressBar progressBar,
                          TextView time, TextView select, FrameLayout time_holder) {
        this.listener = listener;
        this.videoMap = m;
        this.p13Bar = p13;
        this.messageView = txt;
        this.progressBar = progressBar;
        this.timeView = time;
        this.selectView = select;
        this.timeHolder = time_holder;
    }
}
