/*
 * Shows or re-times the control panel when the gallery is touched during playback, and never
 * consumes the touch.
 */
package com.obvanex.appcloud.activity;

import android.view.MotionEvent;
import android.view.View;

final class GalleryTouchListener implements View.OnTouchListener {

    private final VideoPlayerActivity activity;

    GalleryTouchListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && activity.playing) {
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && activity.playing) {
            // On a press while playing, a visible panel gets showControlsDelayed(0) and a hidden
            // one is shown at once.
            if (activity.controlPanel.getVisibility() == View.VISIBLE)
                activity.showControlsDelayed(0);
            else
                activity.showControls();
        }
        // Returning false lets the gallery still scroll and deliver item clicks.
        return false;
    }
}
