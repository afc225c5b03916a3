/*
 * Steps back to the previous playlist item, wrapping from the first to the last, after stopping
 * the progress timer so it stops posting updates for the old item.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

final class PreviousClickListener implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    PreviousClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.playing = false;
        }
        // With 5 items, index 0 becomes 5 here and 4 after the decrement.
        if (activity.currentIndex == 0)
            activity.currentIndex = activity.playList.size();
        activity.currentIndex--;
        activity.resumePosition = -1;
        activity.gallery.setSelection(activity.currentIndex);
        activity.playListAdapter.notifyDataSetChanged();
        activity.playItem(activity.currentIndex);
    }
}
