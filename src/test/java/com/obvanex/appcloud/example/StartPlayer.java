package com.obvanex.appcloud.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvanex.appcloud.activity.VideoPlayerActivity;
import com.obvanex.appcloud.app_imusicapp6054.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the player the way Android would and prints what the screen shows as it changes, until
 * the play list has played once round. Robolectric is the host and its MediaPlayer shadow the
 * device. Run it as the README says:
 * mvn -q test -Dtest=StartPlayer -Dsurefire.failIfNoSpecifiedTests=false -Dplaylist='type|title|url|thumbUrl;...'
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

	@Test
	public void start() throws Exception {
		ArrayList<PlayListItem> list = new ArrayList<PlayListItem>();
		// Entries are split on ';' and fields on '|'. The default is one local item.
		for (String entry : System.getProperty("playlist", "1|Local clip|/sdcard/a.mp4|/sdcard/a.jpg").split(";")) {
			// -1 keeps trailing empty fields. An entry with fewer than four fields throws.
			String[] f = entry.trim().split("\\|", -1);
			// The property order is type|title|url|thumbUrl, while the constructor takes title,
			// url, type, thumbUrl.
			list.add(new PlayListItem(f[1], f[2], f[0], f[3]));
		}
		// The device's part: every source the activity sets plays for 8 s after 0.5 s of preparing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 500));
		Intent intent = new Intent().putParcelableArrayListExtra("play_list", list)
				.putExtra("play_id", Integer.getInteger("play_id", 0));
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		SurfaceView surface = activity.findViewById(R.id.IDV_VIDEO);
		// The fake surface never reports creation by itself, so the callbacks are fired by hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}

		TextView title = activity.findViewById(R.id.IDT_INFO);
		SeekBar seekBar = activity.findViewById(R.id.IDS_PLAY_PROGRESS);
		ImageButton playPause = activity.findViewById(R.id.IDB_PLAY_PAUSE_MV);
		View panel = activity.findViewById(R.id.IDP_COMPLETE_PANEL);
		int[] slots = { R.id.ID_RECOMMEND_1, R.id.ID_RECOMMEND_2, R.id.ID_RECOMMEND_3, R.id.ID_RECOMMEND_4 };
		String shown = "";
		int toasts = 0;
		int started = 0;
		CharSequence playing = null;
		// Simulated time in steps of 250 ms, with a real pause of 50 ms so HTTP threads can answer
		// and the 500 ms progress timer (a real java.util.Timer) ticks.
		for (long millis = 0; millis < 10 * 60 * 1000; millis += 250) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(50);
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println(time(millis) + " tip: " + ShadowToast.getTextOfLatestToast());
			}
			// Each change of title counts as a new item. Two adjacent items with equal titles
			// count as one.
			if (!title.getText().equals(playing)) {
				// The (size+1)th change means the list has come round to its start again.
				if (++started > list.size()) {
					System.out.println(time(millis) + " the list has played once round: " + title.getText());
					break;
				}
				playing = title.getText();
				System.out.println(time(millis) + " item: " + playing);
			}
			// Insertion order keeps the printed parts stable. A line is printed only when the text
			// changes.
			Set<String> now = new LinkedHashSet<String>();
			// Whole seconds, so 7999 ms shows as 7.
			now.add("progress " + seekBar.getProgress() / 1000 + "/" + seekBar.getMax() / 1000 + " s");
			now.add(shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.pause_btn ? "[Pause]" : "[Play]");
			if (panel.getVisibility() == View.VISIBLE) {
				StringBuilder next = new StringBuilder("end panel, next:");
				// No more slots than items, and at most four.
				for (int i = 0; i < Math.min(slots.length, list.size()); i++) {
					next.append(" ").append(((TextView) activity.findViewById(slots[i]).findViewById(R.id.TEXT_1)).getText());
				}
				now.add(next.toString());
			}
			if (!now.toString().equals(shown)) {
				shown = now.toString();
				System.out.println(time(millis) + " " + String.join(", ", now));
			}
		}
	}

	private static String time(long millis) {
		// For example, 1250 ms prints as "[  1.25 s]".
		return String.format("[%3d.%02d s]", millis / 1000, millis % 1000 / 10);
	}
}
