package com.obvanex.appcloud.activity;

import android.util.Log;
import android.widget.SeekBar;

import com.obvanex.appcloud.multimedia.PlaybackController;

/**
 * Seek bar listener that pauses progress refreshes while the user drags and seeks once on release.
 */
final class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    private final VideoPlayerActivity activity;

    SeekBarListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
        // While this flag is true the progress timer task skips its refresh, so the thumb is not
        // pulled back mid-drag.
        activity.unused = true;
        Log.i(activity.tag, (new StringBuilder())
                .append("currentPosition ").append(activity.mediaPlayer.isPlaying()).toString());
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
        int i = seekbar.getProgress();
        Log.i(activity.tag, (new StringBuilder()).append("currentPosition : ").append(i).toString());
        // The bar's max is set from the player duration, so progress maps directly to a playback
        // position.
        PlaybackController.seekTo(i);
        // Cleared only after the seek so the next refresh reads the new position.
        activity.unused = false;
    }
}
