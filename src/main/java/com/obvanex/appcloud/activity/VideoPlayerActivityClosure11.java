package com.obvanex.appcloud.activity;

import android.view.View;

/**
 * Click listener that hands every click straight to one activity routine; the clicked view is
 * ignored.
 */
final class VideoPlayerActivityClosure11 implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure11(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        VideoPlayerActivity.togglePlayPause(activity);
    }
}
