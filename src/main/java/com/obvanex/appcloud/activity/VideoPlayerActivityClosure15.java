package com.obvanex.appcloud.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Playlist item click: stops the current item's progress updates and plays the tapped item.
 */
final class VideoPlayerActivityClosure15 implements android.widget.AdapterView.OnItemClickListener {

    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure15(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        // The timer exists only once an item has started, so the reset steps run only then.
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            VideoPlayerActivity.access$4800(activity);
            VideoPlayerActivity.access$4900(activity);
        }
        // The index must be set before the list refresh so the adapter highlights the new item.
        activity.currentIndex = i;
        VideoPlayerActivity.access$5000(activity);
        ((ImageView) view).setBackgroundColor(0xffa0d137);
        activity.playListAdapter.notifyDataSetChanged();
        VideoPlayerActivity.access$3200(activity, i);
    }
}
