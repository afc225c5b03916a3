package com.obvanex.appcloud.activity;

import android.view.View;

/**
 * Recommendation thumbnail click: plays the item held in the view's tag, like a playlist pick.
 */
final class VideoPlayerActivityClosure10 implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure10(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = activity.playList.indexOf(view.getTag());
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            VideoPlayerActivity.access$4800(activity);
            VideoPlayerActivity.access$4900(activity);
        }
        activity.currentIndex = i;
        VideoPlayerActivity.access$5000(activity);
        activity.gallery.setSelection(i);
        activity.playListAdapter.notifyDataSetChanged();
        VideoPlayerActivity.access$3200(activity, i);
    }
}
