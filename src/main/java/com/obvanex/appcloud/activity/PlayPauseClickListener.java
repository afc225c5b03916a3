/*
 * Forwards play/pause button clicks to VideoPlayerActivity.togglePlayPause, passing the activity
 * because that method is static.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    PlayPauseClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        VideoPlayerActivity.togglePlayPause(activity);
    }
}
