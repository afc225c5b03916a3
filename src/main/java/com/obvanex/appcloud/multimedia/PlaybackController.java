package com.obvanex.appcloud.multimedia;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * 共享的MediaPlayer及其播放控制
 */
public final class PlaybackController {

	private static MediaPlayer mediaPlayer;
	private static Handler handler;

	private PlaybackController() {
	}

	public static MediaPlayer getMediaPlayer() {
		// Created lazily, so the first call after release() builds a new player.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		return mediaPlayer;
	}

	public static boolean isPlayerAvailable() {
		return mediaPlayer != null;
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

	/**
	 * Resets the player off the UI thread, then sends message 10 (ready for the next source).
	 * Message 11 (the reset is slow) is queued 10 s out; the handling of 10 removes it.
	 */
	public static void reset() {
		// Copied to locals so the worker thread uses the player and handler present at call time,
		// even if release or setHandler runs meanwhile.
		final Handler h = handler;
		final MediaPlayer player = mediaPlayer;
		if (h != null) {
			h.sendEmptyMessageDelayed(11, 10000);
		}
		new Thread(new Runnable() {
			public void run() {
				if (player != null) {
					player.reset();
				}
				if (h != null) {
					h.sendEmptyMessage(10);
				}
			}
		}).start();
	}

	public static void pause() {
		// Guarded by isPlaying, so a null or stopped player is left alone.
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	public static void resume() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	public static void seekTo(int position) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
		}
	}

	public static boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public static void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulled so getMediaPlayer creates a new player instead of returning the released one.
			mediaPlayer = null;
		}
	}
}
