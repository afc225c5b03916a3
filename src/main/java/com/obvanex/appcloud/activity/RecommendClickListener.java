/*
 * Plays the recommendation held as the tapped view's tag, stopping any progress timer and moving
 * index, gallery selection and adapter to it before playItem.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

/**
 * Recommendation thumbnail click: plays the item held in the view's tag, like a playlist pick.
 */
final class RecommendClickListener implements View.OnClickListener {

    private final VideoPlayerActivity activity;

    RecommendClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // indexOf compares with equals, which PlayListItem does not override, so the tag must be
        // the very object stored in the play list.
        int index = activity.playList.indexOf(view.getTag());
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.playing = false;
        }
        activity.currentIndex = index;
        activity.resumePosition = -1;
        activity.gallery.setSelection(index);
        activity.playListAdapter.notifyDataSetChanged();
        activity.playItem(index);
    }
}
