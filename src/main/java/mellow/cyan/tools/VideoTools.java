/*
 * Media helpers: load a downloaded image from external storage with a fallback drawable, report a
 * media file's duration asynchronously, load a linear rotation animation, and shrink a bitmap by
 * power-of-two sampling and JPEG quality until its encoding fits a kilobyte budget. getLocalImage
 * reads the same <storage>/<package>/img/ folder that HttpRequest downloads write to. The methods
 * share no state.
 */
package mellow.cyan.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import cn.syvemex.qianbian.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import mellow.cyan.interfas.StringResult;

public class VideoTools {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Returns the saved image, the ic_loadfail drawable when the file is missing or empty, and
	 * null when external storage is not mounted.
	 */
	public Drawable getLocalImage(Context context, String imgUrl) {
		LogSwitch.v(TAG, "getLocalImage", "imgUrl=" + imgUrl);
		Drawable result = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getPath();
			Resources res = context.getResources();
			// The name after the last "/" (if any), so ".../pkg/img/" + "a.png" matches the path
			// HttpRequest saves to; a URL without a name finds no file.
			String fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1,
					imgUrl.length());
			fileName = path + "/" + context.getPackageName() + "/img/"
					+ fileName;
			LogSwitch.v(TAG, "getLocalImage", "fileName=" + fileName);
			File file = new File(fileName);
			// A zero-length file counts as missing, so an empty file left by a download shows the
			// fallback image.
			if (file.isFile() && file.length() > 0) {
				result = new BitmapDrawable(res,
						BitmapFactory.decodeFile(fileName));
			} else {
				result = new BitmapDrawable(res, BitmapFactory.decodeResource(
						res, R.drawable.ic_loadfail));
			}
		}
		return result;
	}

	/**
	 * Reports the duration as "mm:ss" through the callback once preparation finishes, or "--:--"
	 * if setup throws or preparation fails. The player is released either way.
	 */
	public void getMediaTime(String path, final StringResult stringResult) {
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepareAsync();
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					int length = player.getDuration();
					SimpleDateFormat time = new SimpleDateFormat("mm:ss",
							Locale.getDefault());
					// Formatting in GMT treats the millisecond duration as an offset from the
					// epoch, so 125000 ms prints "02:05"; only minutes and seconds appear, so
					// 3725000 ms also prints "02:05".
					time.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
					player.stop();
					player.release();
					stringResult.result(time.format(length));
				}
			});
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					player.release();
					stringResult.result("--:--");
					// Returning true marks the error as handled, so the player raises no
					// completion callback after it.
					return true;
				}
			});
		} catch (Exception e) {
			LogSwitch.e(TAG, "getMediaTime", e);
			player.release();
			stringResult.result("--:--");
		}
	}

	public Animation getRotateAnim(Context context) {
		Animation animationRotate = AnimationUtils.loadAnimation(context,
				R.anim.sw_rotate);
		// A linear interpolator gives constant rotation speed with no easing.
		animationRotate.setInterpolator(new LinearInterpolator());
		return animationRotate;
	}

	/**
	 * Decodes file to fit displaySize (width, height), re-encodes it as JPEG until it is at most
	 * size KB or quality runs out, and returns the bitmap decoded from that last encoding.
	 */
	public Bitmap compressBitmap(String file, int[] displaySize, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first decode reads only the dimensions into opts, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opts);
		opts.inJustDecodeBounds = false;
		int w = opts.outWidth;
		int h = opts.outHeight;
		int sampleSize = 1;
		// Sample size is 2 raised to ceil(log2 ratio) of the larger side; 4000x3000 with a 1080
		// display width gives int 4000 / 1080 = 3, log2 3 ≈ 1.58, ceil 2, sample 4, decoding
		// 1000x750.
		if (w > displaySize[0] || h > displaySize[1]) {
			double scaleRate = 1;
			if (w >= h) {
				scaleRate = w / displaySize[0];
			} else {
				scaleRate = h / displaySize[1];
			}
			double log = Math.log(scaleRate) / Math.log(2);
			double logCeil = Math.ceil(log);
			sampleSize = (int) Math.pow(2, logCeil);
		}
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file, opts);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		LogSwitch.v(TAG, "compressBitmap",
				"Before Compress=" + baos.toByteArray().length);
		int offset = 20;
		// Encodes at qualities 100, 80, 60, 40 and 20 in turn, stopping as soon as the output is
		// within size * 1024 bytes or after quality 20, which is then kept even if still larger.
		while (baos.toByteArray().length > size * 1024) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= offset;
			LogSwitch.v(TAG, "compressBitmap",
					"Compressing=" + baos.toByteArray().length);
			if (quality <= 0) {
				break;
			}
		}
		try {
			baos.flush();
			baos.close();
		} catch (IOException e) {
			LogSwitch.e(TAG, "compressBitmap", e);
		}
		// Decoding the last encoding means the result carries the JPEG quality loss.
		bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
				baos.toByteArray().length, null);
		return bitmap;
	}
}
