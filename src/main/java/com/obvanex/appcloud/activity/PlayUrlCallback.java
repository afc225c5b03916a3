/*
 * Feeds a resolved URL into the activity's MediaPlayer and starts asynchronous preparation with
 * message 12 armed as a 30000 ms timeout. A null or empty URL, or any thrown exception, posts
 * message 13 instead; its handler shows a data error and moves to the next item 5000 ms later.
 */
package com.obvanex.appcloud.activity;

import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.obvanex.appcloud.task.VideoUrlLoader.UrlCallback;

final class PlayUrlCallback implements UrlCallback {

    private final VideoPlayerActivity activity;

    PlayUrlCallback(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onUrlResolved(String url) {
        try {
            Log.v("MVPlayActivity", "xxxplay url:" + url);
            if (url != null && !url.equals("")) {
                // Surrounding whitespace is trimmed before parsing.
                Uri uri = Uri.parse(url.trim());
                // Removing a queued message 13 first keeps an earlier failure report from skipping
                // ahead while this URL prepares.
                activity.handler.removeMessages(13);
                activity.sendDelayedMessage(12, 30000);
                activity.mediaPlayer.setDataSource(activity, uri);
                activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                activity.mediaPlayer.prepareAsync();
            } else {
                activity.sendDelayedMessage(13, 0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            activity.sendDelayedMessage(13, 0);
        }
    }
}
