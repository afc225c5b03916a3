/*
 * Reacts to touches on the video surface during playback by showing the control panel or re-timing
 * how long it stays up.
 */
package com.obvanex.appcloud.activity;

import android.view.MotionEvent;
import android.view.View;

final class VideoTouchListener implements View.OnTouchListener {

    private final VideoPlayerActivity activity;

    VideoTouchListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (activity.playing) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Drops any queued fade (message 3), so an earlier fade cannot hide the panel
                // before this new delay takes effect.
                activity.handler.removeMessages(3);
                activity.showControlsDelayed(5000);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (activity.controlPanel.getVisibility() == View.VISIBLE) {
                    activity.showControlsDelayed(0);
                    // Returning true on ACTION_DOWN claims the gesture, which Android requires for
                    // this listener to also receive the matching ACTION_UP.
                    return true;
                } else {
                    activity.showControls();
                    return true;
                }
            }
        }
        // When not playing, touches pass through unhandled.
        return false;
    }
}
