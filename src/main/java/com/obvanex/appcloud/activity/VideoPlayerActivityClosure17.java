package com.obvanex.appcloud.activity;

import android.view.View;

/**
 * Previous-item button; the playlist is treated as circular.
 */
final class VideoPlayerActivityClosure17 implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure17(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            VideoPlayerActivity.access$4800(activity);
            VideoPlayerActivity.access$4900(activity);
        }
        // Wraps from the first item to the last: with 5 items, index 0 becomes 5, then 4.
        if (activity.currentIndex == 0)
            activity.currentIndex = activity.playList.size();
        activity.currentIndex--;
        VideoPlayerActivity.access$5000(activity);
        activity.gallery.setSelection(activity.currentIndex);
        activity.playListAdapter.notifyDataSetChanged();
        VideoPlayerActivity.access$3200(activity, activity.currentIndex);
    }
}
