/*
 * Plays one video, whose URI comes in the launching intent, with Vitamio's VideoView and drives a
 * custom overlay: play and pause, a seek bar with elapsed and total time, a volume panel tied to
 * the music stream, and a switch between a portrait 16:10 box and landscape full screen. A single
 * Handler carries two messages. Message 0 hides the overlay panels; runnableLayout posts it five
 * seconds after a click, and each click in onClick resets that delay. Message 1 copies the player
 * position to the seek bar and elapsed label; runnablePlay posts it every second. The mediaPlayer
 * field stays null until onPrepared stores it. ivPlay's Boolean tag records whether playback
 * should run. layoutPlay's tag stays null until preparation, so taps on the video do nothing
 * before then.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.widget.VideoView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;
import mellow.cyan.tools.VideoTools;

public class PlayActivity extends Activity implements OnClickListener, OnSeekBarChangeListener {

	private ImageView ivPlay, ivExpand;
	private TextView tvName, tvCount, tvStartTime, tvEndTime;
	private SeekBar sbPlay, sbVolume;
	private VideoView videoView;
	private RelativeLayout layoutVideo, layoutInfo, layoutTitle;
	private LinearLayout layoutPlay, layoutVolume;
	private AudioManager audioManager;
	private ImageView ivLoading;
	/**
	 * Screen size in pixels without the status bar, read once in initWidget; bar heights and text
	 * sizes below are derived from it.
	 */
	private int disPlayHeight, displayWidth;
	/**
	 * Position in milliseconds to seek to once the player is prepared; onPrepared resets it to 0
	 * after seeking, and 0 means no seek.
	 */
	private int fullProgress;
	/**
	 * Shared by the back key and the expand button, so both leave full screen through the same
	 * layout steps.
	 */
	private boolean isFullScreen;
	private MediaPlayer mediaPlayer;

	/**
	 * Posted dismissTime ms after a click; on its turn it sends message 0 so the control and
	 * volume panels disappear.
	 */
	private Runnable runnableLayout = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};

	private Runnable runnablePlay = new Runnable() {
		@Override
		public void run() {
			// 设定每隔一秒执行一次，用来设置播放SeekBar的进度和显示播放时间
			handler.postDelayed(this, 1000);
			handler.sendEmptyMessage(1);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				layoutPlay.setVisibility(View.GONE);
				layoutVolume.setVisibility(View.GONE);
			}
			// 接收message，并且对VideoView的播放情况进行设置，使SeekBar和VideoView同步
			else if (msg.what == 1) {
				try {
					// Position is in milliseconds, the same unit as sbPlay's max (the duration),
					// so it maps onto the bar without scaling.
					long position = mediaPlayer.getCurrentPosition();
					tvStartTime.setText(formatTime.format(position));
					sbPlay.setProgress((int) position);
				} catch (Exception e) {
					LogSwitch.e(TAG, "handleMessage", e);
					handler.removeCallbacks(runnablePlay);
				}
			}
			super.handleMessage(msg);
		}
	};

	private final String TAG = getClass().getSimpleName();
	/**
	 * Milliseconds the overlay stays visible after the last click.
	 */
	private final int dismissTime = 5000;
	private final int streamType = AudioManager.STREAM_MUSIC;
	/**
	 * Each volume change plays the feedback sound and shows the system volume UI.
	 */
	private final int flags = AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI;
	private final Context context = this;
	private final SimpleDateFormat formatTime = new SimpleDateFormat("mm:ss", Locale.getDefault());

	{
		// With a zero offset a millisecond count formats as plain minutes and seconds, e.g. 75000
		// ms gives "01:15". The mm field wraps at 60, so 3,660,000 ms (61 minutes) shows "01:00".
		formatTime.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogSwitch.v(TAG, "onCreate", null);
		// Translucent status and navigation bars are only set from KitKat on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		LibsChecker.checkVitamioLibs(this);
		setContentView(R.layout.activity_play);
		// initWidget must come first, because initData writes into tvCount, tvName and videoView,
		// which it looks up.
		initWidget();// 设置控件
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one, before the video is prepared.
		videoView.start();
		// Restarts the ticker that onPause removed; before onPrepared it starts there instead.
		if (mediaPlayer != null)
			handler.post(runnablePlay);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops both pending posts so neither the ticker nor the overlay hide fires while the
		// activity is paused; the player itself is not paused here.
		if (mediaPlayer != null) {
			handler.removeCallbacks(runnableLayout);
			handler.removeCallbacks(runnablePlay);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while in full screen undoes the full-screen layout and returns true, consuming the
		// key; otherwise the default handling, usually finishing, applies.
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isFullScreen) {
				ivExpand.setImageResource(R.drawable.ic_tofull);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutVideo.getLayoutParams();
				// Integer division comes first: a width of 1080 gives 1080/16 = 67, then 670 px,
				// not the exact 675.
				linearParams.height = displayWidth / 16 * 10;
				layoutVideo.setLayoutParams(linearParams);
				isFullScreen = false;
				layoutTitle.setVisibility(View.VISIBLE);
				layoutInfo.setVisibility(View.VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
				relativeParams.width = LayoutParams.MATCH_PARENT;
				relativeParams.height = LayoutParams.WRAP_CONTENT;
				videoView.setLayoutParams(relativeParams);
			} else
				flag = super.onKeyDown(keyCode, event);
			return flag;
		default:
			flag = super.onKeyDown(keyCode, event);
			return flag;
		}
	}

	@Override
	public void onClick(View v) {
		// The pending hide is cancelled here and reposted at the end, so the overlay stays up
		// dismissTime ms after the last click.
		handler.removeCallbacks(runnableLayout);
		switch (v.getId()) {
		case R.id.activity_play_iv_back:
			finish();
			break;
		case R.id.activity_play_iv_volume_reduce:
			// Moves one volume index step; sbVolume's max is the stream's maximum index, which
			// onPrepared sets.
			int currentIndex = sbVolume.getProgress() - 1;
			sbVolume.setProgress(currentIndex);
			audioManager.setStreamVolume(streamType, currentIndex, flags);
			break;
		case R.id.activity_play_iv_volume_add:
			currentIndex = sbVolume.getProgress() + 1;
			sbVolume.setProgress(currentIndex);
			audioManager.setStreamVolume(streamType, currentIndex, flags);
			break;
		case R.id.activity_play_iv_play:
			// A tag of false means paused, so a click on this button starts playback and restarts
			// the ticker; the other branch pauses and stops it.
			if (ivPlay.getTag().equals(false)) {
				ivPlay.setTag(true);
				ivPlay.setImageResource(R.drawable.ic_video_pause);
				mediaPlayer.start();
				handler.post(runnablePlay);
			} else {
				ivPlay.setTag(false);
				ivPlay.setImageResource(R.drawable.ic_video_play);
				mediaPlayer.pause();
				handler.removeCallbacks(runnablePlay);
			}
			break;
		case R.id.activity_play_iv_volume:
			if (layoutVolume.getVisibility() == View.VISIBLE)
				layoutVolume.setVisibility(View.GONE);
			else
				layoutVolume.setVisibility(View.VISIBLE);
			break;
		case R.id.activity_play_iv_tofull:
			if (isFullScreen) {
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
				relativeParams.width = LayoutParams.MATCH_PARENT;
				relativeParams.height = LayoutParams.WRAP_CONTENT;
				videoView.setLayoutParams(relativeParams);
				((ImageView) v).setImageResource(R.drawable.ic_tofull);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutVideo.getLayoutParams();
				linearParams.height = displayWidth / 16 * 10;
				layoutVideo.setLayoutParams(linearParams);
				isFullScreen = false;
				layoutTitle.setVisibility(View.VISIBLE);
				layoutInfo.setVisibility(View.VISIBLE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				// Full screen fills the height and keeps the video's own width. The container
				// height becomes displayWidth, the width read at start-up, which in landscape is
				// the short side.
				RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
				relativeParams.height = LayoutParams.MATCH_PARENT;
				relativeParams.width = LayoutParams.WRAP_CONTENT;
				videoView.setLayoutParams(relativeParams);
				((ImageView) v).setImageResource(R.drawable.ic_tomini);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutVideo.getLayoutParams();
				linearParams.height = displayWidth;
				layoutVideo.setLayoutParams(linearParams);
				isFullScreen = true;
				layoutTitle.setVisibility(View.GONE);
				layoutInfo.setVisibility(View.GONE);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
		handler.postDelayed(runnableLayout, dismissTime);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Only the play bar stops the ticker, so a tick does not move the thumb while dragging;
		// the volume bar leaves playback as it was.
		if (seekBar.getId() == R.id.activity_play_sb_play) {
			// Removing the ticker stops it from pulling the thumb back while the user drags.
			handler.removeCallbacks(runnablePlay);
			// Playback pauses during the drag; onStopTrackingTouch decides from ivPlay's tag
			// whether to resume.
			mediaPlayer.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// onProgressChanged is empty, so dragging the volume bar changes nothing until the finger
		// lifts, and then the stream takes the final value.
		if (seekBar.getId() == R.id.activity_play_sb_volume) // seekBar为sbVolume，即控制音量
			audioManager.setStreamVolume(streamType, seekBar.getProgress(), flags);
		else if (seekBar.getId() == R.id.activity_play_sb_play) {
			// Progress is in milliseconds, so it can be passed to seekTo directly; after that,
			// playback resumes only if the tag shows it was playing.
			mediaPlayer.seekTo(seekBar.getProgress());
			if (ivPlay.getTag().equals(true)) {
				mediaPlayer.start();
				handler.post(runnablePlay);
			} else {
				mediaPlayer.pause();
				handler.removeCallbacks(runnablePlay);
			}
		}
	}

	/**
	 * 控件（widget）初始化
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initWidget() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// displayPx[0] is taken as the width and displayPx[1] as the height.
		int[] displayPx = new Tools().getDisplayPxWithoutStateBar(this);
		displayWidth = displayPx[0];
		disPlayHeight = displayPx[1];
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_play_layout_title);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle.getLayoutParams();
		// Bars are one fifteenth of the height, e.g. 1800 / 15 = 120 px; title and info text use
		// half of that, 60 px.
		linearParams.height = disPlayHeight / 15;
		layoutTitle.setLayoutParams(linearParams);
		ImageView ivBack = (ImageView) findViewById(R.id.activity_play_iv_back);
		ivBack.setOnClickListener(this);
		TextView tvTitle = (TextView) findViewById(R.id.activity_play_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		layoutVolume = (LinearLayout) findViewById(R.id.activity_play_layout_volume);
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutVolume.getLayoutParams();
		// The volume panel spans four fifths of the width, e.g. 1080 / 5 * 4 = 864 px.
		relativeParams.width = displayWidth / 5 * 4;
		relativeParams.height = disPlayHeight / 15;
		layoutVolume.setLayoutParams(relativeParams);
		// It starts INVISIBLE; later toggles switch it between VISIBLE and GONE.
		layoutVolume.setVisibility(View.INVISIBLE);
		ImageView ivVolReduce = (ImageView) findViewById(R.id.activity_play_iv_volume_reduce);
		ivVolReduce.setOnClickListener(this);
		ImageView ivVolAdd = (ImageView) findViewById(R.id.activity_play_iv_volume_add);
		ivVolAdd.setOnClickListener(this);
		sbVolume = (SeekBar) findViewById(R.id.activity_play_sb_volume);
		sbVolume.setOnSeekBarChangeListener(this);
		layoutPlay = (LinearLayout) findViewById(R.id.activity_play_layout_control_bottom);
		layoutPlay.setVisibility(View.GONE);
		RelativeLayout.LayoutParams relativeParams1 = (RelativeLayout.LayoutParams) layoutPlay.getLayoutParams();
		relativeParams1.height = disPlayHeight / 15;
		layoutPlay.setLayoutParams(relativeParams1);
		ivPlay = (ImageView) findViewById(R.id.activity_play_iv_play);
		// Stays false until onPrepared marks playback as running.
		ivPlay.setTag(false);
		ivPlay.setOnClickListener(this);
		tvStartTime = (TextView) findViewById(R.id.activity_play_tv_starttime);
		tvStartTime.setText("--:--");
		tvEndTime = (TextView) findViewById(R.id.activity_play_tv_endtime);
		tvEndTime.setText("--:--");
		sbPlay = (SeekBar) findViewById(R.id.activity_play_sb_play);
		sbPlay.setOnSeekBarChangeListener(this);
		ImageView ivVolume = (ImageView) findViewById(R.id.activity_play_iv_volume);
		ivVolume.setOnClickListener(this);
		ivExpand = (ImageView) findViewById(R.id.activity_play_iv_tofull);
		ivExpand.setOnClickListener(this);
		ivExpand.setTag(false);
		ivLoading = (ImageView) findViewById(R.id.activity_play_iv_loading);
		ivLoading.startAnimation(new VideoTools().getRotateAnim(context));
		layoutVideo = (RelativeLayout) findViewById(R.id.activity_play_layout_video);
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) layoutVideo.getLayoutParams();
		linearParams1.height = displayWidth / 16 * 10;
		layoutVideo.setLayoutParams(linearParams1);
		videoView = (VideoView) findViewById(R.id.activity_play_vv);
		layoutInfo = (RelativeLayout) findViewById(R.id.activity_play_layout_info);
		tvName = (TextView) findViewById(R.id.activity_play_tv_name);
		tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		tvCount = (TextView) findViewById(R.id.activity_play_tv_count);
		tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		// Returning true on ACTION_DOWN makes the view receive ACTION_UP, where performClick hands
		// the tap to the click listener below.
		videoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					flag = true;
					break;
				case MotionEvent.ACTION_UP:
					v.performClick();
					break;
				}
				return flag;
			}
		});
		videoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.removeCallbacks(runnableLayout);
				// The null check ignores taps until onPrepared sets the tag; after that each tap
				// shows the bar and schedules its hide, or hides both panels at once.
				if (layoutPlay.getTag() != null) {
					if (layoutPlay.getTag().equals(false)) {
						layoutPlay.setVisibility(View.VISIBLE);
						layoutPlay.setTag(true);
						handler.postDelayed(runnableLayout, dismissTime);
					} else {
						layoutPlay.setVisibility(View.GONE);
						layoutVolume.setVisibility(View.GONE);
						layoutPlay.setTag(false);
					}
				}
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// The volume bar takes the music stream's range and current level only once the
				// video is ready.
				int maxVol = audioManager.getStreamMaxVolume(streamType);
				sbVolume.setMax(maxVol);
				int currentVol = audioManager.getStreamVolume(streamType);
				sbVolume.setProgress(currentVol);
				ivPlay.setTag(true);
				ivPlay.setImageResource(R.drawable.ic_video_pause);
				// 启动一个每秒刷新一次的定时器，同步VideoView和SeekBar的状态
				handler.removeCallbacks(runnablePlay);
				handler.post(runnablePlay);
				// Restores a pending position once the player can seek, then clears it so later
				// preparations start from the beginning.
				if (fullProgress != 0) {
					mediaPlayer.seekTo(fullProgress);
					fullProgress = 0;
				}
				// 在媒体文件加载完以后，设置VideoView的停止监听器
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						ivPlay.setTag(false);
						ivPlay.setImageResource(R.drawable.ic_video_play);
						handler.removeCallbacks(runnablePlay);
						tvStartTime.setText(tvEndTime.getText().toString());
						sbPlay.setProgress(sbPlay.getMax());
					}
				});
				// From here on onResume, onPause, onClick and the seek listeners act on this
				// player.
				PlayActivity.this.mediaPlayer = mediaPlayer;
				// Setting the tag enables the overlay toggle in the video's click listener.
				layoutPlay.setTag(false);
				ivLoading.clearAnimation();
				ivLoading.setVisibility(View.GONE);
				// 获取当前播放文件的总时长
				long time = mediaPlayer.getDuration();
				// 将毫秒转换成分秒显示
				tvEndTime.setText(formatTime.format(time));
				// The duration in milliseconds becomes the seek bar's max, matching the units the
				// ticker writes.
				sbPlay.setMax((int) time);
			}
		});
		videoView.requestFocus();
	}

	private void initData() {
		// Expects at least three strings under "INTENT": index 0 is the count text, 1 the video
		// URI, 2 the name. A missing extra or a shorter array throws here.
		String[] intentData = getIntent().getStringArrayExtra("INTENT");
		tvCount.setText(intentData[0]);
		videoView.setVideoURI(Uri.parse(intentData[1]));
		tvName.setText(intentData[2]);
	}
}
