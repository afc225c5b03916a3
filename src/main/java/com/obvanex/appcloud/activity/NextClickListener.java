/*
 * Moves to the next playlist item, wrapping from the last back to the first, after stopping the
 * progress timer.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

final class NextClickListener implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    NextClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.playing = false;
        }
        // With 5 items, index 4 becomes -1 here and 0 after the increment.
        if (activity.currentIndex == activity.playList.size() - 1)
            activity.currentIndex = -1;
        activity.currentIndex++;
        // Keeps the gallery selection in step with the new index before playback starts.
        activity.gallery.setSelection(activity.currentIndex);
        activity.resumePosition = -1;
        activity.playListAdapter.notifyDataSetChanged();
        activity.playItem(activity.currentIndex);
    }
}
