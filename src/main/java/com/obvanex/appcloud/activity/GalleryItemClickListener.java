/*
 * Starts playback of the playlist item the user taps in the gallery. It first stops any running
 * progress timer, then redraws the list so the new current item shows.
 */
package com.obvanex.appcloud.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

final class GalleryItemClickListener implements AdapterView.OnItemClickListener {

    private final VideoPlayerActivity activity;

    GalleryItemClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.playing = false;
        }
        // Unlike the next and previous buttons, this path takes the tapped position directly, so
        // it needs no wrap-around.
        activity.currentIndex = position;
        activity.resumePosition = -1;
        ((ImageView) view).setBackgroundColor(0xffa0d137);
        activity.playListAdapter.notifyDataSetChanged();
        activity.playItem(position);
    }
}
