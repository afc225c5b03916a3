/*
 * Runs on the UI thread when a play request finds no network. If the loading dialog is showing, it
 * closes it, resets the play button and the playing flag, and shows the controls. The
 * network-error tip is shown in every case.
 */
package com.obvanex.appcloud.activity;

import com.obvanex.appcloud.app_imusicapp6054.R;
import com.obvanex.appcloud.core.widget.MessageTip;

/**
 * 无网络时关闭加载框并提示
 *
 */
final class NetworkErrorRunnable implements Runnable {

	final VideoPlayerActivity  activity;
	NetworkErrorRunnable(VideoPlayerActivity videoPlayerActivity) {
		  activity 	= 	videoPlayerActivity;
	}
	@Override
	public final void run() {
		if (activity.progressDialog != null) {
			if (activity.progressDialog.isShowing()) {
				activity.dismissProgress();
				activity.updatePlayButton(false);
				activity.showControls();
				activity.isPlaying = false;
			}
		}
		new MessageTip(activity).showWithIcon(activity.getString(R.string.play_net_err), R.drawable.err_datasource_net,1000);
	}
}
