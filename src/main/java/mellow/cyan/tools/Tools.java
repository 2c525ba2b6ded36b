/*
 * Reads screen size and the app's name and version from a Context. Each call asks Resources or
 * PackageManager afresh and nothing is stored.
 */
package mellow.cyan.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/**
 * 屏幕与软件信息
 */
public class Tools {
	private final String TAG = getClass().getSimpleName();

	/**
	 * 屏幕宽高(像素),高度除去状态栏: {width, height}
	 */
	public int[] getDisplayPxWithoutStateBar(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int stateBar = 0;
		// Looks up the platform's status_bar_height dimen. An id of 0 means it was not found, and
		// then the full height is returned.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			stateBar = context.getResources().getDimensionPixelSize(id);
		}
		return new int[] { metrics.widthPixels, metrics.heightPixels - stateBar };
	}

	public String getSoftName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public String getSoftVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogSwitch.e(TAG, "getSoftVersion", e);
			// A package that cannot be found yields an empty version string instead of an
			// exception.
			return "";
		}
	}

	/**
	 * 屏幕大小,如 "1080*1920"
	 */
	public String getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "*" + metrics.heightPixels;
	}
}
