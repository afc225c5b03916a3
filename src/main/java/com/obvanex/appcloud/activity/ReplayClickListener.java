/*
 * Plays the current item again with resumePosition reset to -1, leaving currentIndex, the gallery
 * selection and the progress timer untouched.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

final class ReplayClickListener implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    ReplayClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.resumePosition = -1;
        activity.playItem(activity.currentIndex);
    }
}
