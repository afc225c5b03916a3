package com.obvanex.appcloud.activity;

import android.view.View;

/**
 * Replays the current item without moving the playlist index.
 */
final class VideoPlayerActivityClosure3 implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure3(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.resumePosition = -1;
        activity.playItem(activity.currentIndex);
    }
}
