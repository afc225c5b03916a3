/*
 * Plays a list of videos from the intent full-screen on the MediaPlayer owned by
 * PlaybackController, and registers itself for that player's callbacks. Surface creation calls
 * playItem, which checks the network, shows the loading dialog and resets the player.
 * loadCurrentItem resolves a remote address through VideoUrlLoader or VideoUrlParser, or prepares
 * a local one directly. onPrepared fits the surface to the video, starts playback, applies a
 * position saved by onPause and starts a 500 ms progress timer. onCompletion fills four
 * recommendation tiles with the following items and shows the completion panel. Package-private
 * fields are state shared with the listener classes, and numbered handler messages link the steps.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp6054.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.widget.MessageTip;
import com.obvanex.appcloud.multimedia.PlaybackController;
import com.obvanex.appcloud.net.ImageLoadTask;
import com.obvanex.appcloud.net.NetworkUtils;
import com.obvanex.appcloud.task.HttpFetchTask;
import com.obvanex.appcloud.task.VideoUrlLoader;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ConnectivityHelper;
import com.obvanex.appcloud.util.DisplayUtils;
import com.obvanex.appcloud.util.EventLogger;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.VideoUrlParser;

import java.util.List;
import java.util.Timer;

/**
 * MV播放页面
 */
public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	/**
	 * Address of the item being loaded; whether it contains "://" decides between the remote and
	 * local paths in loadCurrentItem.
	 */
	String currentUrl = "";
	/**
	 * Set by onError and cleared by playItem and togglePlayPause; while it is true, a play tap
	 * replays the current item instead of resuming.
	 */
	Boolean playError = false;
	/**
	 * Fallback size used by onPrepared when the player reports a zero or negative width or height.
	 */
	private int videoWidth = 320;
	private int videoHeight = 240;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder;
	private ImageButton prevButton = null;
	private ImageButton nextButton = null;
	private ImageButton playPauseButton = null;
	SeekBar seekBar = null;
	MediaPlayer mediaPlayer;
	/**
	 * Duration in milliseconds from the player, used as the seek bar maximum, so progress is also
	 * in milliseconds; it is -1 until the first prepare.
	 */
	int duration = -1;
	/**
	 * Play/pause toggle state that the button reflects; togglePlayPause flips it, onPrepared sets
	 * it, and onPause clears it.
	 */
	boolean isPlaying = false;
	private boolean surfaceReady = false;
	Timer progressTimer = null;
	private Timer hideTimer = null;
	boolean localSource;
	VideoUrlParser loadTask;
	VideoUrlLoader urlTask;
	boolean seeking = false;
	RelativeLayout controlPanel = null;
	Handler handler = null;
	private final int loadingState = 2;
	private final int playingState = 3;

	/**
	 * Gallery thumbnail size in pixels, converted from 54 by 36 dip.
	 */
	private int itemWidth = DisplayUtils.dipToPx(54);
	private int itemHeight = DisplayUtils.dipToPx(36);
	
	List<PlayListItem> playList = null;
	private List<PlayListItem> adapterItems;
	TextView titleView;
	Gallery gallery;
	PlayListAdapter playListAdapter;
	TableLayout completePanel;
	private ImageButton replayButton;
	private ImageButton favoriteButton1;
	private ImageButton favoriteButton;
	/**
	 * Index into playList of the item being played; the adapter highlights this position.
	 */
	int currentIndex = 0;
	/**
	 * Position in milliseconds saved by onPause and sought to by the next onPrepared; -1 means no
	 * seek is pending, and onPrepared resets it to -1 after use.
	 */
	int resumePosition;
	ProgressDialog progressDialog;
	boolean paused = false;
	Context activityContext;
	/**
	 * True only from onPrepared until the next playItem; togglePlayPause resumes or pauses the
	 * player only while it is set.
	 */
	boolean playerReady = false;
	/**
	 * Set true in onPrepared and false on error, completion and destroy.
	 */
	boolean playing;

	/*
	 * 播放当前选中项：网络地址先解析真实地址，本地地址直接准备播放
	 */
	static void loadCurrentItem(VideoPlayerActivity activity) {
		activity.completePanel.setVisibility(View.INVISIBLE);
		activity.showControls();
		PlayListItem item = activity.playList.get(activity.currentIndex);
		activity.titleView.setText(item.getTitle());
		activity.currentUrl = item.getUrl();
		activity.localSource = -1 == activity.currentUrl.indexOf("://");
		Log.i(activity.tag, "mCurrentUrl : " + activity.currentUrl);
		if (-1 != activity.currentUrl.indexOf("://")) {
			// Items of type "2" are resolved by VideoUrlLoader, and all other remote items by
			// VideoUrlParser. Both paths queue message 13 after 30000 ms, or at once when the
			// address has fewer than 4 non-blank characters.
			if (item.getType() != null && item.getType().equals("2")) {
				String url = activity.currentUrl;
				if (url != null && url.trim().length() >= 4) {
					// Cancels the loader of an earlier item before the field is replaced, so only
					// the latest request is kept.
					if (activity.urlTask != null) {
						activity.urlTask.cancel(true);
						activity.urlTask = null;
					}
					String realUrl = url.contains("url=") ? url.substring(url.indexOf("url=") + 4, url.length()) : url;
					activity.urlTask = new VideoUrlLoader(activity, new PlayUrlCallback(activity));
					activity.urlTask.execute(realUrl, "normal");
					activity.sendDelayedMessage(13, 30000);
				} else {
					activity.sendDelayedMessage(13, 0);
				}
			} else {
				String url = activity.currentUrl;
				if (url != null && url.trim().length() >= 4) {
					if (activity.loadTask != null) {
						activity.loadTask.cancel(true);
						activity.loadTask = null;
					}
					activity.loadTask = new VideoUrlParser(activity, new VideoUrlListener(activity));
					activity.loadTask.execute(url);
					activity.sendDelayedMessage(13, 30000);
				} else {
					activity.sendDelayedMessage(13, 0);
				}
			}
		} else {
			// For local sources the player is prepared directly, and onPrepared starts playback.
			// A source that can't be set or prepared goes through the player's error path.
			try {
				activity.mediaPlayer.setDataSource(activity, Uri.parse(activity.currentUrl));
				activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				activity.mediaPlayer.setScreenOnWhilePlaying(true);
				activity.mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				// localSource is true here, so onError shows the local-data tip.
				activity.onError(activity.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	/*
	 * 切换播放/暂停，出错或未准备好时重新播放当前项
	 */
	static void togglePlayPause(VideoPlayerActivity activity) {
		// Without a network, nothing is toggled and only the network-error runnable is posted.
		if (NetworkUtils.isNetworkAvailable(activity.activityContext)) {
			// The flag flips even when the branch below replays the item instead of resuming.
			activity.isPlaying = !activity.isPlaying;
			if (!activity.playError && activity.playerReady) {
				if (activity.isPlaying) {
					PlaybackController.resume();
				} else {
					PlaybackController.pause();
				}
				activity.updatePlayButton(activity.isPlaying);
			} else {
				// After a failed prepare, or before the player is ready, a tap restarts the
				// current item through playItem.
				activity.playItem(activity.currentIndex);
			}
		} else {
			activity.runOnUiThread(new NetworkErrorRunnable(activity));
		}
		// Cleared on every path, so an error blocks resume for only one tap.
		activity.playError = false;
	}
	
	/**
	 * Sets up a full-screen, keep-awake window, reads the play list, attaches this activity to the
	 * shared player and binds the views. Playback itself waits for the surface in onStart and
	 * surfaceCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.mv_play);
		activityContext = this;
		
		// Announces that the video page opened; the Back key sends the matching close broadcast.
		Intent intent = new Intent(AppConfig.ACTION_VIDEO_OPEN);
		activityContext.sendBroadcast(intent);
		

		// The Wi-Fi tip appears only when a network is up and it is not Wi-Fi.
		if (NetworkUtils.isNetworkAvailable(this)) {
			if(!ConnectivityHelper.isWifiConnected(this)){
				String wifiTip = getString(R.string.wifi_tip);
				MessageTip messageTip = new MessageTip(this);
				messageTip.show(wifiTip,3000);
			}
		}
		
		// 读取播放列表和当前播放项
		Intent intentRequest = getIntent();
		// Reads the list from the "play_list" extra and the starting index from "play_id", which
		// defaults to 0.
		playList = intentRequest.getParcelableArrayListExtra("play_list");
		currentIndex = intentRequest.getIntExtra("play_id", 0);
		
		// The player belongs to PlaybackController; this activity only registers listeners on it
		// and drops its reference in onDestroy.
		mediaPlayer = PlaybackController.getMediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		titleView = (TextView) findViewById(R.id.IDT_INFO);
		seekBar = (SeekBar) findViewById(R.id.IDS_PLAY_PROGRESS);
		prevButton = (ImageButton) findViewById(R.id.IDB_PRE_MV);
		nextButton = (ImageButton) findViewById(R.id.IDB_NEXT_MV);
		playPauseButton = (ImageButton) findViewById(R.id.IDB_PLAY_PAUSE_MV);
		
		gallery = (Gallery) findViewById(R.id.IDS_BOTTOM);
		// The adapter constructor also sets activityContext and adapterItems on this activity, so
		// playItem's title lookup depends on this line.
		playListAdapter = new PlayListAdapter(this, playList);
		gallery.setAdapter(playListAdapter);
		
		controlPanel = (RelativeLayout) findViewById(R.id.IDL_CONTROL_PANEL);
		
		completePanel = (TableLayout) findViewById(R.id.IDP_COMPLETE_PANEL);
		replayButton = (ImageButton) findViewById(R.id.IDB_REPLAY);
		favoriteButton1 = (ImageButton) findViewById(R.id.IDB_FAVORITE_1);
		favoriteButton1.setVisibility(View.GONE);
		favoriteButton = (ImageButton) findViewById(R.id.IDI_FAVORITE);
		favoriteButton.setVisibility(View.GONE);
		
		playing = false;
		// PlaybackController receives the handler so it can post messages to this page; onDestroy
		// detaches it.
		handler = new PlayerHandler(this);

		PlaybackController.setHandler(handler);
		
		// 设置选择项
		gallery.setSelection(currentIndex);
		
		// -1 means there is no saved position to seek to on the first prepare.
		resumePosition = -1;
	}

	
	
	/* (non-Javadoc)
	 * mediaPlayer不可用时提示，mediaPlayer为空则finish
	 */
	@Override
	protected void onStart() {
		// Listeners are wired only when the player exists and PlaybackController reports it
		// available. Adding the surface callback leads to surfaceCreated, which starts playItem.
		if ((mediaPlayer != null) && PlaybackController.isPlayerAvailable()) {
			surfaceView = (SurfaceView) findViewById(R.id.IDV_VIDEO);
			if (surfaceView != null) {
				surfaceHolder = surfaceView.getHolder();
				surfaceHolder.addCallback(this);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				Log.v("play start", "xxx play restart");
				
				// 设置监听暂停按钮
				playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
				
				// 设置进度条拖动监听器
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				
				// 设置surfaceView触摸监听器
				surfaceView.setOnTouchListener(new VideoTouchListener(this));

				gallery.setOnTouchListener(new GalleryTouchListener(this));
				
				gallery.setOnItemClickListener(new GalleryItemClickListener(this));
				
				// 设置缓冲更新监听器
				mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
				
				// 设置上一首监听器
				prevButton.setOnClickListener(new PreviousClickListener(this));
				
				// 设置下一首监听器
				nextButton.setOnClickListener(new NextClickListener(this));
				
				// 设置重播按钮监听
				replayButton.setOnClickListener(new ReplayClickListener(this));
				
			}
			super.onStart();
		} else {
			MessageTip messageTip = new MessageTip(this);
			messageTip.showWithIcon(getString(R.string.play_time_out),R.drawable.net_not_cool, 1000*2);
			isPlaying = false;
			super.onStart();
			// The page closes only when there is no player; an unavailable but existing player
			// leaves the page open with the timeout tip.
			if (mediaPlayer == null) {
				this.finish();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 更新播放/暂停按钮
	 */
	void updatePlayButton(boolean playing) {
		// True shows the pause icon, because the video is playing; false shows the play icon.
		if(playing){
			playPauseButton.setImageResource(R.drawable.pause_btn);
		}else{
			playPauseButton.setImageResource(R.drawable.play_btn);
		}
	}
	
	final void dismissProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				// The dialog is made cancelable before dismissing; dismissing also runs the
				// LoadingDismissListener set in playItem.
				progressDialog.setCancelable(true);
				progressDialog.dismiss();
			}
		}
	}

	/*
	 * 播放指定item
	 */
	void playItem(int index) {
		// Drops the pending message 15 that onCompletion queued 5 seconds ahead.
		handler.removeMessages(15);
		playError = false;
		// Flags are cleared before the list and index checks, so even a rejected index leaves the
		// player marked not ready.
		playerReady = false;
		if (playList == null) {
			return;
		}
		
		int size = playList.size();
		
		// Out-of-range indexes, e.g. 5 for a list of 5, are ignored and currentIndex is kept.
		if (index < 0 || size <= index) {
			return;
		}
		
		if (NetworkUtils.isNetworkAvailable(activityContext)) {
			// The dialog is created and shown only while the field is null; dismissProgress hides
			// it but never clears the field.
			if(progressDialog == null){
				progressDialog = new ProgressDialog(this);
				progressDialog.setOnDismissListener(new LoadingDismissListener(this));
				progressDialog.setMessage(getResources().getString(R.string.connection_net));
				progressDialog.show();
			}
		} else {
			// Offline: message 14 is queued at once, and currentIndex and the player are left
			// unchanged.
			sendDelayedMessage(14, 0);
			return;
		}
		currentIndex = index;
		paused = false;
		// Resets the shared player before the new item is loaded.
		PlaybackController.reset();
		// adapterItems is the same list the adapter received, so the title is the one at
		// currentIndex in playList.
		EventLogger.log(activityContext, null, 3, "video_" + adapterItems.get(currentIndex).getTitle());
	}

	/**
	 * delay is in milliseconds; 0 queues the message behind what is already waiting on the
	 * handler.
	 */
	final void sendDelayedMessage(int type, int delay) {
		Message message = handler.obtainMessage();
		message.what = type;
		handler.sendMessageDelayed(message, delay);
	}

	final void showControlsDelayed(int delay) {
		// Message 3 is queued only while the panel is not INVISIBLE, that is, when it is VISIBLE
		// or GONE.
		if (controlPanel.getVisibility() != View.INVISIBLE) {
			sendDelayedMessage(3, delay);
		}
	}

	final void showControls() {
		// The 500 ms fade-in runs through the handler and reuses an animation that has already
		// started.
		if (controlPanel.getVisibility() != View.VISIBLE) {
			handler.post(new Runnable() {
				public void run() {
					AlphaAnimation animation = (AlphaAnimation) controlPanel.getAnimation();
					if ((animation == null) || (!animation.hasStarted())) {
						animation = new AlphaAnimation(0.0f, 1f);
						animation.setDuration(500);
						controlPanel.setAnimation(animation);
					}
					controlPanel.setVisibility(View.VISIBLE);
				}
			});
		}
		if (hideTimer != null) {
			hideTimer.cancel();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the close broadcast and finishes, consuming the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(AppConfig.ACTION_VIDEO_CLOSE);
			activityContext.sendBroadcast(intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu release returns false and skips the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.v("keymenu", "mv play keymenu is click...................");
			
			return false;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Removes every queued message and posted runnable, so none reaches the destroyed page.
		handler.removeCallbacksAndMessages(null);

		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
			playing = false;
		}
		// Drops only this page's reference; PlaybackController.release handles the player.
		if (mediaPlayer != null) {
			mediaPlayer = null;
		}
		PlaybackController.release();
		PlaybackController.setHandler(null);
		dismissProgress();
		Log.v("play Activity", "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		paused = true;
		isPlaying = false;
		// If reading the position throws, it falls back to 0. Because 0 is not -1, onPrepared then
		// seeks to the start.
		try {
			resumePosition = mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			resumePosition = 0;
		}

		// 暂停播放
		PlaybackController.pause();

		// 停止播放并取消正在加载的url
		mediaPlayer.stop();
		// Cancels the pending VideoUrlParser request so it doesn't resume a page that has been
		// left.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		updatePlayButton(false);
		Log.v("play Activity", "onPause");
		super.onPause();
	}

	/** surfaceview 尺寸改变 **/
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
		Log.v("surface size changed", "xxx width:" + width + "  height:"
				+ height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("surface size changed", "xxx create:");
		surfaceReady = true;
		// The display is attached before playItem, so the prepared video has a surface to draw on.
		mediaPlayer.setDisplay(holder);
		playItem(currentIndex);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("surfaceDestroyed", "xxx destroy:");
		surfaceReady = false;
	}

	/**
	 * OnVideoSizeChangedListener
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * OnSeekCompleteListener
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.i(tag, "currentPosition : 缓冲完成 " + seekBar.getProgress() + "  max :" + seekBar.getMax());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Removes message 12, which is not needed once the player is prepared.
		if (handler.hasMessages(12)) {
			handler.removeMessages(12);
		}
		dismissProgress();
		playing = true;
		playerReady = true;
		isPlaying = true;

		showControlsDelayed(1000);

		duration = mediaPlayer.getDuration();
		seekBar.setMax(duration);
		seekBar.setProgress(0);
		// Local files show fully buffered; remote streams start with no secondary progress.
		if (localSource) {
			seekBar.setSecondaryProgress(duration);
		} else {
			seekBar.setSecondaryProgress(0);
		}

		playPauseButton.setImageResource(R.drawable.pause_btn);

		int mvWidth = mediaPlayer.getVideoWidth();
		int mvHeight = mediaPlayer.getVideoHeight();
		videoWidth = mvWidth > 0 ? mvWidth : videoWidth;
		videoHeight = mvHeight > 0 ? mvHeight : videoHeight;
		// Example: on an 800x480 screen, a 320x240 video gives scaleW 2.5 and scaleH 2.0.
		float scaleW = (float) DisplayUtils.screenWidth / videoWidth;
		float scaleH = (float) DisplayUtils.screenHeight / videoHeight;
		
		
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		layoutParams.width = DisplayUtils.screenWidth;
		layoutParams.height = DisplayUtils.screenHeight;
		
		
		// Continuing the example: 240*2.5=600>480, so the height is 480 and the width is
		// 320*2.0+0.5 rounded down to 640. A 640x240 video instead gives 240*1.25=300≤480 and
		// 640*2.0=1280>800, so the width is 800 and the height is 300. A video with the screen's
		// aspect fills the screen.
		if (videoHeight * scaleW > DisplayUtils.screenHeight) {
			layoutParams.height = DisplayUtils.screenHeight;
			layoutParams.width =  (int)(videoWidth * scaleH + 0.5f) ;
		} else if (videoWidth * scaleH > DisplayUtils.screenWidth) {
			layoutParams.width = DisplayUtils.screenWidth;
			layoutParams.height = (int)(videoHeight * scaleW + 0.5f) ;
		} 		
		
		surfaceView.setLayoutParams(layoutParams);

		// Playback starts first; the saved position is then sought through PlaybackController.
		mediaPlayer.start();

		if (-1 != resumePosition) {
			PlaybackController.seekTo(resumePosition);
			resumePosition = -1;
		}
		
		// Only one timer is created per page; onDestroy cancels it.
		if (progressTimer == null) {
			progressTimer = new Timer();
			progressTimer.schedule(new ProgressTimerTask(this), 0, 500);
		}

	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.v("play Activity", "onError");
		dismissProgress();
		playError = true;
		playing = false;
		showControls();
		updatePlayButton(false);
		// A pending message 12 is dropped so it does not fire after the failure.
		if (handler.hasMessages(12)) {
			handler.removeMessages(12);
		}
		// No tip is shown while the page is paused.
		if (!paused) {
			if (localSource) {
				MessageTip messageTip = new MessageTip(this);
				messageTip.show(getString(R.string.local_data_err), 2 * 1000);
			} else {
				MessageTip messageTip = new MessageTip(this);
				messageTip.showWithIcon(getString(R.string.data_error), R.drawable.err_datasource_net, 2 * 1000);
			}
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playPauseButton.setImageResource(R.drawable.play_btn);
		// The shared player is reset here; the next item needs playItem again.
		mediaPlayer.reset();
		playing = false;

		int size = playList.size();
		ImageView imageView;
		RelativeLayout [] relativeLayouts = {
				(RelativeLayout)findViewById(R.id.ID_RECOMMEND_1),
				(RelativeLayout)findViewById(R.id.ID_RECOMMEND_2),
				(RelativeLayout)findViewById(R.id.ID_RECOMMEND_3),
				(RelativeLayout)findViewById(R.id.ID_RECOMMEND_4)
		};
		
		Bitmap bitmap=null;
        // Fills up to four tiles with the items after the current one, wrapping around. Example:
        // for size 3 and currentIndex 2, the indexes are 0, 1 and 2, and the fourth tile is left
        // as it was.
        for (int i = 0, j = 0; i < size && j < relativeLayouts.length; i++, j++) {
        	int index = (currentIndex + i + 1) % size;
        	PlayListItem item = playList.get(index);
			int width  = DisplayUtils.dipToPx(74);
			int height = DisplayUtils.dipToPx(42);
			String url = item.getThumbUrl();
			bitmap = ImageCache.getInstance(context).getBitmap(url);
			// An address without "//" that is numeric is read as a MediaStore video id, and that
			// thumbnail replaces the cache result.
			if ((-1 == url.indexOf("//")) && AppConfig.isNumeric(url)) {
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Long.valueOf(url), MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
			if (bitmap != null) {
				// Bitmaps are scaled to 74 by 42 dip; a missing bitmap shows the default image.
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height,true);
			}
			

	    	imageView = (ImageView)relativeLayouts[j].findViewById(R.id.IDV_IMG);
			if (bitmap != null ) {
				imageView.setImageBitmap(bitmap);
			}else{
				imageView.setImageResource(R.drawable.video_default_load);
	    	}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The tag carries the item to the RecommendClickListener.
			imageView.setTag(item);
			imageView.setClickable(true);
			imageView.setOnClickListener(new RecommendClickListener(this));
			
			TextView textView = (TextView)relativeLayouts[j].findViewById(R.id.TEXT_1);
        	textView.setTextSize(16f);
			String title=item.getTitle().trim();
			// Titles over 7 characters are cut, e.g. "Summer Nights" becomes "Summer ...".
			if(title.length()>7){
				title=title.substring(0, 7)+"...";
			}
			textView.setText(title);

        }
        
		completePanel.setVisibility(View.VISIBLE);
		// Message 15 is queued 5 seconds after completion; playItem removes it if the user picks
		// an item first.
		sendDelayedMessage(15, 5000);
	}

	/**
	 * 底部列表视图适配器
	 */
    final class PlayListAdapter extends BaseAdapter {
    	/**
    	 * Per-call scratch values; each getView overwrites them.
    	 */
    	private PlayListItem currentItem = null;
    	private Bitmap currentBitmap = null;
        public PlayListAdapter(Context c, List<PlayListItem> playList) {
        	
            // Writes the outer activity's fields, which playItem and getView read.
            activityContext = c;
            adapterItems = playList;
        }
        
        @Override
        public final int getCount() {
            return adapterItems.size();
        }
        
        @Override
        public final Object getItem(int position) {
        	return adapterItems.get(position);
        }
        
        @Override
        public final long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }
        
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
        	ImageLoadTask imageLoader = null;
        	ImageView imageView;
            // Reuses the recycled view when the Gallery supplies one.
            if (convertView == null) {
                imageView = new ImageView(activityContext);
            } else {
            	imageView = (ImageView) convertView;
            }
            
           	currentItem = adapterItems.get(position);
            
            String url = currentItem.getThumbUrl();
         
            // The load callback finds the view by this tag. A late image therefore goes to
            // whichever view now shows the same item, or nowhere if none does.
            imageView.setTag(currentItem);
            imageView.setPadding(2, 2, 2, 2);
            
            // The current item gets a green backing, which the 2 px padding shows as a frame.
            if (position == currentIndex) {
            	imageView.setBackgroundColor(0xffa0d137);
            } else {
            	imageView.setBackgroundColor(0xffffffff);
            }
            
            Bitmap bitmap = null;
            // Only addresses containing "//" are looked up or downloaded; others show the default
            // image.
            if (-1 != url.indexOf("//")) {
            	bitmap = ImageCache.getInstance(context).getBitmap(url);
	            if(bitmap == null){
					// A download task is built only when the cache has no bitmap. It runs at the
					// end of getView, after the tag and size are set.
					imageLoader = new ImageLoadTask(context,
							currentItem,
							bitmap == null,
							itemWidth,
							itemHeight,
							true,
							new HttpFetchTask.Callback() {
								public void onResult(Object o, Object tag) {
									if (o == null) {
										return;
									}
									
									Bitmap bmp = (Bitmap) o;
									ImageView imageView = (ImageView) gallery.findViewWithTag(tag);
									if (imageView != null) {
										imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
										imageView.setImageBitmap(bmp);
									}
								}
							});
	            }                      
            }
            
			// Here the bitmap can only be a cache hit; it is scaled to the item size and cached
			// again.
			if (bitmap != null) {
				currentBitmap = DisplayUtils.scaleBitmap(bitmap, itemWidth, itemHeight);
				// 缩放后的图片在后台线程写入缓存; the thread keeps its own item and bitmap, since the
				// next getView overwrites the fields.
				final PlayListItem item = currentItem;
				final Bitmap scaled = currentBitmap;
				new Thread(new Runnable() {
                    public void run() {
                        // This key includes the size, unlike the raw-address key read above.
                        String cacheKey =   ImageCache.buildKey(item.getThumbUrl(), itemWidth, itemHeight);
                        ImageCache.getInstance(context).putBitmap(cacheKey ,scaled);
                        Log.v("VideoPlayActivity put bitmap", "put bitmap");
                    }
                }).start();
				imageView.setImageBitmap(currentBitmap);
			} else {
				imageView.setImageResource(R.drawable.video_default_load);
			}
			
			imageView.setLayoutParams(new Gallery.LayoutParams(itemWidth, itemHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			if (imageLoader != null) {
				imageLoader.execute(currentItem.getThumbUrl());
			}
			
			return imageView;
        }
    }
	
}
