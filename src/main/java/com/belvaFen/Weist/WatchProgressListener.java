/*
 * Drives the countdown inside the watch sheet from CampaignCompleteListener. When the player is
 * ready it loads the promoted VideoID from the start; on the duration it stores the required watch
 * length on the activity, and on each reported second it updates the countdown text and progress
 * bar. Once playback passes that length it shows the claim button and hides the countdown. The
 * threshold lives in ChannelActivity.watchSeconds, not here.
 */
package com.belvaFen.Weist;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import java.util.Map;
import java.util.Objects;

class WatchProgressListener extends AbstractYouTubePlayerListener {

    @Override
    @SuppressLint("SetTextI18n")
    public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration) {
        // A 20.5 s video sets watchSeconds to 19.5 and the bar maximum to 19, and the text shows
        // "20.5 seconds"; anything 35 s or longer needs 35 s.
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
    @SuppressLint("SetTextI18n")
    public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float time) {
        // Remaining time is truncated toward zero: watchSeconds 35 at 12.7 s shows 22.
        timeView.setText(String.valueOf((long) (listener.activity.watchSeconds - time)));
        progressBar.setProgress((int) time);

        // Strictly greater, so exactly 35.0 is not enough; later ticks keep replacing the text
        // with elapsed seconds minus one, which onWatchClicked uses as the start offset.
        if (time > listener.activity.watchSeconds) {
            selectView.setVisibility(View.VISIBLE);
            timeHolder.setVisibility(View.GONE);
            timeView.setText(String.valueOf((long) (time - 1)));
        }
    }

    @Override
    public void onReady(@NonNull YouTubePlayer youTubePlayer) {
        // loadVideo starts playback from 0 seconds; p13 is hidden once the player is ready.
        youTubePlayer.loadVideo(Objects.requireNonNull(
                videoMap.get("VideoID")
        ).toString(), 0.f);
        p13Bar.setVisibility(View.GONE);
    }

    /**
     * Used only to reach its activity's watchSeconds.
     */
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
