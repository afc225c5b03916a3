package com.obvanex.appcloud.activity;

import android.media.MediaPlayer;

/**
 * Buffering listener: shows how much of the stream is buffered as the seek bar's secondary
 * progress.
 */
final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {

    private final VideoPlayerActivity activity;

    BufferingListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Percent becomes milliseconds: 50 percent of a 200000 ms duration gives 100000. Stays 0
        // until the duration is read.
        activity.seekBar.setSecondaryProgress(activity.duration * percent / 100);
    }
}
