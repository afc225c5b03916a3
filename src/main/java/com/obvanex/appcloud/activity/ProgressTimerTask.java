/*
 * A timer tick that posts message 2 so the handler updates the seek bar on its own thread; ticks
 * are skipped while the user drags.
 */
package com.obvanex.appcloud.activity;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {

    private final VideoPlayerActivity activity;

    ProgressTimerTask(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (!activity.seeking)
            activity.sendDelayedMessage(2, 0);
    }
}
