/*
 * Lets the user drag the seek bar. While a drag is in progress, seeking blocks the timer's
 * position updates, and on release playback jumps to the chosen position.
 */
package com.obvanex.appcloud.activity;

import android.util.Log;
import android.widget.SeekBar;

import com.obvanex.appcloud.multimedia.PlaybackController;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final VideoPlayerActivity activity;

    SeekBarListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // Set first so timer ticks stop moving the thumb under the user's finger.
        activity.seeking = true;
        Log.i(activity.tag, "currentPosition " + activity.mediaPlayer.isPlaying());
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        Log.i(activity.tag, "currentPosition : " + progress);
        // Progress is in milliseconds because the handler set the bar's maximum to the player
        // duration; seeking is cleared only after the seek is issued.
        PlaybackController.seekTo(progress);
        activity.seeking = false;
    }
}
