/*
 * Reacts on its looper to integer codes posted by the timer, the URL callbacks and the listeners,
 * reading and writing the activity's shared playback fields. Codes 3, 10, 11, 12 and 13 do nothing
 * once paused is true; code 2 needs playing, and codes 14 and 15 always run. Codes 12, 13 and 14
 * are error paths that close the loading dialog, restore the play button and show a tip. Code 13
 * then chains into 15 to move on.
 */
package com.obvanex.appcloud.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.obvanex.appcloud.app_imusicapp6054.R;
import com.obvanex.appcloud.core.widget.MessageTip;
import com.obvanex.appcloud.multimedia.PlaybackController;
import com.obvanex.appcloud.net.NetworkUtils;

final class PlayerHandler extends Handler {

    private final VideoPlayerActivity activity;

    PlayerHandler(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 2:
                // refresh the seek bar with the current playback position
                if (activity.mediaPlayer != null && activity.playing) {
                    // Duration is read once, while still 0, and becomes the seek bar maximum, so
                    // the bar's units are milliseconds of playback.
                    if (activity.duration == 0) {
                        Log.i(activity.tag, "currentPosition : DurationTime" + activity.mediaPlayer.getDuration());
                        activity.duration = activity.mediaPlayer.getDuration();
                        activity.seekBar.setMax(activity.duration);
                    }
                    // For example, a duration of 180000 and a position of 45000 put the thumb a
                    // quarter of the way along.
                    activity.seekBar.setProgress(activity.mediaPlayer.getCurrentPosition());
                }
                break;
            case 3:
                // fade out the control panel
                if (!activity.paused) {
                    // Fades from opaque to transparent over 2000 ms.
                    AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                    animation.setDuration(2000L);
                    activity.controlPanel.setAnimation(animation);
                    // INVISIBLE keeps the panel's layout space, so the video area does not shift
                    // when it fades.
                    activity.controlPanel.setVisibility(View.INVISIBLE);
                }
                break;
            case 10:
                if (!activity.paused) {
                    Log.v("handler", "MVPlayer.PREPARED");
                    // Dropping a queued message 11 stops its error tip from appearing after the
                    // player has already reported ready.
                    activity.handler.removeMessages(11);
                    VideoPlayerActivity.loadCurrentItem(activity);
                }
                break;
            case 11:
                // Local sources never get this tip, and it is also skipped if PlaybackController
                // reports playback started after all.
                if (!activity.paused && !PlaybackController.isPlaying() && !activity.localSource) {
                    Log.v("handler", "MVPlayer.SPEED_LOW");
                    activity.dismissProgress();
                    new MessageTip(activity).show(activity.getString(R.string.play_reset_err), 2000);
                    activity.isPlaying = false;
                    activity.showControls();
                    activity.updatePlayButton(false);
                }
                break;
            case 12:
                // preparing took too long
                if (!activity.paused) {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.dismissProgress();
                        activity.updatePlayButton(false);
                        // Network availability picks the tip: a timeout message when connected, a
                        // network error otherwise.
                        if (NetworkUtils.isNetworkAvailable(activity.context))
                            new MessageTip(activity).showWithIcon(activity.getString(R.string.play_time_out), R.drawable.net_not_cool, 1000);
                        else
                            new MessageTip(activity).showWithIcon(activity.getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
                        activity.showControls();
                        activity.isPlaying = false;
                    }
                    // Set even when the dialog was already gone, so the guarded codes here ignore
                    // anything still queued.
                    activity.paused = true;
                }
                break;
            case 13:
                // no playable url; move on to the next item later
                if (!activity.paused) {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.dismissProgress();
                        activity.updatePlayButton(false);
                        new MessageTip(activity).showWithIcon(activity.getString(R.string.data_error), R.drawable.err_datasource_net, 1000);
                        activity.showControls();
                        activity.isPlaying = false;
                    }
                    // Auto-advance: message 15 plays the next item 5000 ms later.
                    activity.sendDelayedMessage(15, 5000);
                }
                break;
            case 14:
                // Unlike 12 and 13 this ignores paused, and its tip shows even when no dialog was
                // open.
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.dismissProgress();
                    activity.updatePlayButton(false);
                    activity.showControls();
                    activity.isPlaying = false;
                }
                new MessageTip(activity).showWithIcon(activity.getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
                break;
            case 15:
                // play the next item in the list
                if (activity.progressTimer != null) {
                    activity.progressTimer.cancel();
                    activity.progressTimer = null;
                    activity.playing = false;
                }
                // Same wrap as the next button: the last index goes to -1, then to 0 after the
                // increment.
                if (activity.currentIndex == activity.playList.size() - 1)
                    activity.currentIndex = -1;
                activity.currentIndex++;
                activity.gallery.setSelection(activity.currentIndex);
                activity.resumePosition = -1;
                activity.playListAdapter.notifyDataSetChanged();
                activity.playItem(activity.currentIndex);
                break;
            default:
                break;
        }
    }
}
