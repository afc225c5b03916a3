package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obvanex.appcloud.app_imusicapp6054.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	static final int DURATION = 60000;

	ActivityController<VideoPlayerActivity> controller;
	VideoPlayerActivity activity;

	/** Launches the player as Android would, on a list of (title, url, type) triples, and creates its surface. */
	VideoPlayerActivity open(int playId, String... items) {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
		ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();
		for (int i = 0; i < items.length; i += 3) {
			list.add(new PlayListItem(items[i], items[i + 1], items[i + 2], "thumb" + i));
		}
		Intent intent = new Intent().putParcelableArrayListExtra("play_list", list).putExtra("play_id", playId);
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		activity = controller.get();
		SurfaceView view = activity.findViewById(R.id.IDV_VIDEO);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		return activity;
	}

	/** Runs the main looper until the condition holds, giving background threads time to post. */
	void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		System.out.println("STATE " + shadowOf(activity.mediaPlayer).getState() + " paused=" + activity.paused + " url=" + activity.currentUrl);
		throw new AssertionError("condition not reached");
	}

	ShadowMediaPlayer player() {
		return shadowOf(activity.mediaPlayer);
	}

	int playImage() {
		return shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.IDB_PLAY_PAUSE_MV)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void playsLocalItem() throws Exception {
		open(0, "Local A", "/sdcard/a.mp4", "1", "Remote B", "http://127.0.0.1/b.mp4", "1");
		until(() -> player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("Local A", activity.titleView.getText().toString());
		assertEquals(DataSource.toDataSource("/sdcard/a.mp4"), player().getDataSource());
		assertEquals(DURATION, activity.seekBar.getMax());
		assertEquals(DURATION, activity.seekBar.getSecondaryProgress());
		assertEquals(R.drawable.pause_btn, playImage());
	}
}
