/*
 * Robolectric tests that drive VideoPlayerActivity the way Android would: open builds the launch
 * intent from flat (title, url, type, thumbUrl) groups, runs setup and fires the surface
 * callbacks, then each test clicks, touches or fires player listeners and checks title, seek bar,
 * play icon, panels, toasts and broadcasts. ShadowMediaPlayer plays the device's part and
 * TestServer any HTTP peer the activity reaches. Waits go through until, which advances the main
 * looper's simulated clock and also sleeps for real so background threads can answer.
 */
package com.obvanex.appcloud.activity;

import static com.obvanex.appcloud.TestServer.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvanex.appcloud.TestServer;
import com.obvanex.appcloud.app_imusicapp6054.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.DisplayUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	/**
	 * Duration in ms reported for every source; seek bar maximum and buffering math in the tests
	 * use it.
	 */
	static final int DURATION = 60000;

	ActivityController<VideoPlayerActivity> controller;
	VideoPlayerActivity activity;
	int preparation = 100;

	/** Launches the player as Android would on (title, url, type, thumbUrl) items, and creates its surface. */
	void open(String... items) {
		// Every source gets DURATION and a preparation of preparation ms, read when open runs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, preparation));
		ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();
		for (int i = 0; i < items.length; i += 4) {
			list.add(new PlayListItem(items[i], items[i + 1], items[i + 2], items[i + 3]));
		}
		// play_id 0 makes the first item current.
		Intent intent = new Intent().putParcelableArrayListExtra("play_list", list).putExtra("play_id", 0);
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		activity = controller.get();
		// Robolectric creates no real surface, so the holder's callbacks are fired by hand here
		// and again after a pause and resume.
		createSurface();
	}

	void createSurface() {
		SurfaceView view = activity.findViewById(R.id.IDV_VIDEO);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	@After
	public void close() {
		if (controller != null) {
			// Runs the remaining lifecycle steps in order after each test that opened the player.
			controller.pause().stop().destroy();
		}
	}

	/** Runs the main looper until the condition holds, giving background threads time to answer. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds, each advancing the simulated clock 10 ms and sleeping 10 ms; a wait
		// therefore also moves activity timers up to 5 s, so delay checks use idle instead.
		for (int i = 0; i < 500; i++) {
			idle(10);
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not reached");
	}

	static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	ShadowMediaPlayer player() {
		return shadowOf(activity.mediaPlayer);
	}

	void untilStarted() throws InterruptedException {
		until(() -> player().getState() == ShadowMediaPlayer.State.STARTED);
	}

	boolean playingSource(String url) {
		// Both sides go through DataSource.toDataSource, so the same string compares equal.
		return DataSource.toDataSource(url).equals(player().getDataSource());
	}

	int playImage() {
		// Reads which drawable resource the button image was created from: pause_btn while
		// playing, play_btn otherwise.
		return shadowOf(((ImageButton) activity.findViewById(R.id.IDB_PLAY_PAUSE_MV)).getDrawable()).getCreatedFromResId();
	}

	boolean tipShown(int res) {
		return tipShown(activity.getString(res));
	}

	static boolean tipShown(String text) {
		// Scans every toast since start or the last ShadowToast.reset, reading the shadow's
		// private text field by reflection.
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream()
				.anyMatch(toast -> text.equals(ReflectionHelpers.getField(shadowOf(toast), "text")));
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	void touch(View view, int action) {
		// Event at time 0 and point (10, 10), sent through the view's own touch dispatch.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	@Test
	public void opensPlayerWithGalleryThumbnailsTipAndBroadcast() throws Exception {
		// A bundled PNG is served so the fetched thumbnail decodes into a real bitmap.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/play_btn.png"));
		try (TestServer server = new TestServer(0, exchange -> reply(exchange, 200, png))) {
			// Item A's thumbnail comes from the server, item B's is a local path.
			open("Local A", "/sdcard/a.mp4", "1", server.url("/a.png"), "Local B", "/sdcard/b.mp4", "1", "/sdcard/b.jpg");
			until(() -> "Local A".equals(activity.titleView.getText().toString()));
			assertEquals(2, activity.gallery.getAdapter().getCount());
			assertTrue(tipShown(R.string.wifi_tip));
			assertEquals(AppConfig.ACTION_VIDEO_OPEN,
					shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
			until(() -> {
				ImageView thumb = activity.gallery.findViewWithTag(activity.playList.get(0));
				// Loaded thumbnails are expected 54 dip wide; the gallery finds each view by its
				// PlayListItem tag.
				return thumb.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == DisplayUtils.dipToPx(54);
			});
			assertEquals(2, activity.gallery.getChildCount());
		}
	}

	@Test
	public void playsLocalItem() throws Exception {
		// setDataSource for c.mp4 will throw, giving the unreadable-local-file case.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/c.mp4"), new IOException("unreadable"));
		open("Local A", "/sdcard/a.mp4", "1", "t", "Remote B", "http://127.0.0.1/b.mp4", "1", "t", "Local C", "/sdcard/c.mp4", "1", "t");
		untilStarted();
		assertEquals("Local A", activity.titleView.getText().toString());
		assertTrue(playingSource("/sdcard/a.mp4"));
		assertEquals(DURATION, activity.seekBar.getMax());
		// A local item is expected fully buffered: secondary progress equals the 60000 duration.
		assertEquals(DURATION, activity.seekBar.getSecondaryProgress());
		assertEquals(R.drawable.pause_btn, playImage());
		// A local file that can't be opened shows the local error and closes the loading dialog.
		click(R.id.IDB_PRE_MV);
		until(() -> tipShown(R.string.local_data_err));
		assertNull(activity.progressDialog);
		assertTrue(activity.playError);
	}

	@Test
	public void resolvesTypeTwoItemsThroughParseService() throws Exception {
		// Reply of type CUSTOM: ts is the start marker "u":", te the end marker, a quote, and C
		// the page to fetch and cut between them.
		String custom = "{\"TYPE\":\"CUSTOM\",\"ts\":\"\\\"u\\\":\\\"\",\"te\":\"\\\"\",\"C\":\"http://127.0.0.1/c\"}";
		try (TestServer server = new TestServer(80, exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			// /c and /d are the second-stage pages; other requests are parse-service queries
			// routed by their url parameter.
			if (exchange.getRequestURI().getPath().equals("/c")) {
				reply(exchange, 200, "x{\"u\":\"http:\\/\\/127.0.0.1\\/v2.mp4\"}");
			} else if (exchange.getRequestURI().getPath().equals("/d")) {
				reply(exchange, 200, "{\"v\":\"http:\\/\\/127.0.0.1\\/v3.mp4\"}");
			} else if (query.contains("url=http://d/page")) {
				reply(exchange, 200, custom.replace("/c", "/d"));
			} else if (query.contains("url=http://a/page&format=normal")) {
				reply(exchange, 200, "{\"TYPE\":\"DIRECT\",\"V\":[{\"U\":\"http://127.0.0.1/v1.mp4\"}]}");
			} else if (query.contains("url=http://b/page")) {
				reply(exchange, 200, custom);
			} else {
				// Item C gets an error reply whose description is shown as a tip.
				reply(exchange, 200, "{\"error\":\"1\",\"description\":\"Bad page\"}");
			}
		})) {
			open("A", "http://x/?url=http://a/page", "2", "t", "B", "http://b/page", "2", "t", "C", "http://c/page", "2", "t",
					"D", "http://d/page", "2", "t");
			untilStarted();
			assertTrue(playingSource("http://127.0.0.1/v1.mp4"));
			click(R.id.IDB_NEXT_MV);
			until(() -> player().getState() == ShadowMediaPlayer.State.STARTED && playingSource("http://127.0.0.1/v2.mp4"));
			click(R.id.IDB_NEXT_MV);
			until(() -> tipShown("Bad page"));
			// After the error the player is left idle, then the data_error tip follows.
			assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
			until(() -> tipShown(R.string.data_error));
			// A second reply without the start marker is an error, not an address.
			click(R.id.IDB_NEXT_MV);
			until(() -> tipShown("解析视频地址出错"));
		}
	}

	@Test
	public void playsRedirectTargetOfOtherRemoteItemAndShowsRemoteError() throws Exception {
		try (TestServer server = new TestServer(0, exchange -> {
			if (exchange.getRequestURI().getPath().equals("/r")) {
				// Relative Location; the player must end on the absolute server URL of /v.mp4.
				reply(exchange, 302, "", "Location", "/v.mp4");
			} else {
				reply(exchange, 200, "video");
			}
		})) {
			open("Remote", server.url("/r"), "1", "t");
			untilStarted();
			assertTrue(playingSource(server.url("/v.mp4")));
			// A remote item starts with no secondary progress, unlike a local one.
			assertEquals(0, activity.seekBar.getSecondaryProgress());
			// A player error on a remote item shows data_error; local items show local_data_err.
			player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertTrue(tipShown(R.string.data_error));
		}
	}

	@Test
	public void playPauseTogglesAndReloadsAfterError() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t");
		untilStarted();
		click(R.id.IDB_PLAY_PAUSE_MV);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		assertEquals(R.drawable.play_btn, playImage());
		click(R.id.IDB_PLAY_PAUSE_MV);
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
		assertEquals(R.drawable.pause_btn, playImage());
		player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(tipShown(R.string.local_data_err));
		assertEquals(R.drawable.play_btn, playImage());
		// After an error, play reloads the item rather than resuming, and it reaches STARTED
		// again.
		click(R.id.IDB_PLAY_PAUSE_MV);
		untilStarted();
		assertEquals(R.drawable.pause_btn, playImage());
	}

	@Test
	public void seekBarSeeksAndShowsBuffering() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t");
		untilStarted();
		// Sets the bar as a drag would, then ends the drag, which is where the seek happens.
		activity.seekBar.setProgress(30000);
		shadowOf(activity.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.seekBar);
		// Lets the shadow finish the posted seek before the position is read.
		idle(0);
		assertEquals(30000, activity.mediaPlayer.getCurrentPosition());
		// Read from MediaPlayer's private field since it has no getter.
		MediaPlayer.OnBufferingUpdateListener buffering =
				ReflectionHelpers.getField(activity.mediaPlayer, "mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(activity.mediaPlayer, 25);
		// 25 % of 60000 is 15000, the duration * percent / 100 of BufferingListener.
		assertEquals(15000, activity.seekBar.getSecondaryProgress());
	}

	@Test
	public void previousNextWrapAndGalleryPickPlays() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t", "B", "/sdcard/b.mp4", "1", "t", "C", "/sdcard/c.mp4", "1", "t");
		untilStarted();
		// From A, previous wraps to C; next from C then wraps back to A.
		click(R.id.IDB_PRE_MV);
		until(() -> playingSource("/sdcard/c.mp4") && player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("C", activity.titleView.getText().toString());
		click(R.id.IDB_NEXT_MV);
		until(() -> playingSource("/sdcard/a.mp4"));
		// A gallery pick of position 1 plays B.
		activity.gallery.performItemClick(activity.playListAdapter.getView(1, null, activity.gallery), 1, 0);
		until(() -> playingSource("/sdcard/b.mp4") && player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals("B", activity.titleView.getText().toString());
	}

	@Test
	public void touchShowsControlsThatFadeAfterDelay() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t");
		untilStarted();
		idle(1000);
		assertEquals(View.INVISIBLE, activity.controlPanel.getVisibility());
		View video = activity.findViewById(R.id.IDV_VIDEO);
		touch(video, MotionEvent.ACTION_DOWN);
		idle(10);
		touch(video, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, activity.controlPanel.getVisibility());
		// Controls remain 4.9 s after the tap ends and are gone by 5.1 s.
		idle(4900);
		assertEquals(View.VISIBLE, activity.controlPanel.getVisibility());
		idle(200);
		assertEquals(View.INVISIBLE, activity.controlPanel.getVisibility());
	}

	String slotTitle(int slot) {
		return ((TextView) activity.findViewById(slot).findViewById(R.id.TEXT_1)).getText().toString();
	}

	@Test
	public void endOfItemShowsRecommendationsReplaysAndMovesOn() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t", "A rather long title", "/sdcard/b.mp4", "1", "t", "C", "/sdcard/c.mp4", "1", "t");
		untilStarted();
		player().invokeCompletionListener();
		assertEquals(View.VISIBLE, activity.completePanel.getVisibility());
		// Slots list the items after the current one, wrapping: from A they are B, C, A; a title
		// over seven characters keeps seven and gets "...".
		assertEquals("A rathe...", slotTitle(R.id.ID_RECOMMEND_1));
		assertEquals("C", slotTitle(R.id.ID_RECOMMEND_2));
		assertEquals("A", slotTitle(R.id.ID_RECOMMEND_3));
		// Tapping a slot's image plays that item and hides the end panel.
		activity.findViewById(R.id.ID_RECOMMEND_2).findViewById(R.id.IDV_IMG).performClick();
		until(() -> playingSource("/sdcard/c.mp4") && player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(View.INVISIBLE, activity.completePanel.getVisibility());
		player().invokeCompletionListener();
		click(R.id.IDB_REPLAY);
		untilStarted();
		assertTrue(playingSource("/sdcard/c.mp4"));
		player().invokeCompletionListener();
		// Without a tap the end panel moves on to the next item, A after wrapping, between 4.9 and
		// 5.1 s after completion.
		idle(4900);
		assertEquals("C", activity.titleView.getText().toString());
		idle(200);
		until(() -> playingSource("/sdcard/a.mp4"));
	}

	@Test
	public void backKeyClosesAndPauseResumesAtSavedPosition() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t");
		untilStarted();
		activity.mediaPlayer.seekTo(20000);
		idle(0);
		controller.pause().resume();
		// The resumed activity gets its surface callbacks again before it plays.
		createSurface();
		untilStarted();
		idle(0);
		assertEquals(20000, activity.mediaPlayer.getCurrentPosition());
		// Back is consumed and finishes the activity; the second broadcast, after the open one, is
		// the close action.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		Intent last = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
		assertEquals(AppConfig.ACTION_VIDEO_CLOSE, last.getAction());
	}

	@Test
	public void withoutNetworkTapAndItemChangeShowNetworkTip() throws Exception {
		open("A", "/sdcard/a.mp4", "1", "t", "B", "/sdcard/b.mp4", "1", "t");
		untilStarted();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From here the device reports no active network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(R.id.IDB_PLAY_PAUSE_MV);
		idle(10);
		assertTrue(tipShown(R.string.play_net_err));
		// Clears the toast record so the next check sees only the tip from the next button.
		ShadowToast.reset();
		click(R.id.IDB_NEXT_MV);
		idle(10);
		assertTrue(tipShown(R.string.play_net_err));
		// The item change is refused: title and source stay on A.
		assertEquals("A", activity.titleView.getText().toString());
		assertTrue(playingSource("/sdcard/a.mp4"));
	}

	@Test
	public void addressTooShortShowsDataTipAndMovesOn() throws Exception {
		// The address :// gives data_error, and the player moves to B between 4.9 and 5.1 s later.
		open("Bad", "://", "1", "t", "B", "/sdcard/b.mp4", "1", "t");
		until(() -> tipShown(R.string.data_error));
		idle(4900);
		assertEquals("Bad", activity.titleView.getText().toString());
		idle(200);
		until(() -> playingSource("/sdcard/b.mp4"));
	}

	@Test
	public void remotePrepareTimesOut() throws Exception {
		// -1 makes the shadow never finish preparing.
		preparation = -1;
		try (TestServer server = new TestServer(0, exchange -> reply(exchange, 200, "video"))) {
			open("Remote", server.url("/v.mp4"), "1", "t");
			until(() -> playingSource(server.url("/v.mp4")));
			// No timeout tip at 29.9 s, one by 30.1 s: preparing gives up after 30 s.
			idle(29900);
			assertTrue(!tipShown(R.string.play_time_out));
			idle(200);
			assertTrue(tipShown(R.string.play_time_out));
		}
	}
}
