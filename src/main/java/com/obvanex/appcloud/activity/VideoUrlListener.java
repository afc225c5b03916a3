/*
 * Takes a URL from the parser, trims and parses it, and starts asynchronous preparation on the
 * activity's MediaPlayer with a 30000 ms timeout armed as message 12. Null, empty or failing input
 * posts message 13 at once.
 */
package com.obvanex.appcloud.activity;

import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.obvanex.appcloud.util.VideoUrlParser.OnVideoUrlListener;

/**
 * Same as PlayUrlCallback, but for URLs from VideoUrlParser.
 */
final class VideoUrlListener implements OnVideoUrlListener {

    private final VideoPlayerActivity activity;

    VideoUrlListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onUrlReady(String url) {
        try {
            Log.v("MVPlayActivity", "xxxplay url:" + url);
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url.trim());
                // Cancels a pending message 13 so an earlier no-URL report cannot close the dialog
                // and skip ahead while this URL prepares.
                activity.handler.removeMessages(13);
                activity.sendDelayedMessage(12, 30000);
                activity.mediaPlayer.setDataSource(activity, uri);
                activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                activity.mediaPlayer.prepareAsync();
            } else {
                activity.sendDelayedMessage(13, 0);
            }
        } catch (Exception exception) {
            // setDataSource or prepareAsync can throw, for example IOException for an unreadable
            // URI or IllegalStateException if the player is not idle. Both reach the same message
            // 13 path as an empty URL.
            exception.printStackTrace();
            activity.sendDelayedMessage(13, 0);
        }
    }
}
