/*
 * Runs when the loading dialog is dismissed. It cancels the pending load task and forgets the
 * dialog, and if the player never became ready it falls back to a paused state.
 */
package com.obvanex.appcloud.activity;

import android.content.DialogInterface;

final class LoadingDismissListener implements DialogInterface.OnDismissListener {

    private final VideoPlayerActivity activity;

    LoadingDismissListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (activity.loadTask != null && !activity.loadTask.isCancelled()) {
            activity.loadTask.cancel(true);
            activity.loadTask = null;
        }
        dialogInterface.cancel();
        // Nulling the field makes the handler's progressDialog checks skip the dialog cleanup.
        activity.progressDialog = null;
        if (!activity.playerReady) {
            activity.updatePlayButton(false);
            // With paused true, the handler ignores later fade, prepared, low-speed, timeout and
            // no-URL messages.
            activity.paused = true;
        }
    }
}
