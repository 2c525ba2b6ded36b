// Stand-in for the Vitamio video library, a native renderer that no registry here serves:
// a SurfaceView that plays its address through Android's own MediaPlayer.
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * Vitamio's VideoView also offers pause, seeking and a media controller, which this stub leaves
 * out.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
	private android.media.MediaPlayer player;
	private MediaPlayer.OnPreparedListener preparedListener;
	private boolean isPrepared;
	private boolean isStartPending;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setVideoURI(Uri uri) {
		release();
		player = new android.media.MediaPlayer();
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				isPrepared = true;
				if (preparedListener != null) {
					preparedListener.onPrepared(new MediaPlayer(mp));
				}
				if (isStartPending) {
					mp.start();
				}
			}
		});
		try {
			player.setDataSource(getContext(), uri);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e("VideoView", "setVideoURI " + uri, e);
		}
	}

	public void start() {
		if (isPrepared) {
			player.start();
		} else {
			isStartPending = true;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Leaves the player alive when the surface goes, unlike Vitamio's VideoView, which releases
	 * its player there.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		isPrepared = false;
	}
}
