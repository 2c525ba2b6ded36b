/*
 * Application subclass that checks the app signature through VerifySign at startup. It installs
 * CrashCollector only when UserKey.isDeveloping is false. It keeps a list of activities registered
 * through addActivity and removeActivity, so finishApplication can finish every one of them and
 * empty the list.
 */
package mellow.cyan.data;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import mellow.cyan.tools.CrashCollector;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.VerifySign;

/**
 * 全局上下文
 * 
 */
public class VideoApplication extends Application {

	private final String TAG = getClass().getSimpleName();
	private Context context;
	private static VideoApplication instance;

	private final ArrayList<Activity> listActivities = new ArrayList<Activity>();

	/**
	 * Lazily creates and caches the static instance on first call.
	 */
	public static VideoApplication getInstance() {
		if (instance == null) {
			instance = new VideoApplication();
		}
		return instance;
	}

	@Override
	public void onCreate() {

		// The application context is taken before super.onCreate and then passed to VerifySign and
		// CrashCollector.
		this.context = getApplicationContext();
		super.onCreate();
		new VerifySign(context).isRight();
		if (!UserKey.isDeveloping) {
			// 崩溃日志信息
			CrashCollector crashHandler = CrashCollector.getInstance();
			crashHandler.init(context);
			LogSwitch.i(TAG, "onCreate", "让我们荡起双桨~");
		}
	}

	public void addActivity(Activity activity) {
		listActivities.add(activity);
	}

	public void removeActivity(Activity activity) {
		listActivities.remove(activity);
	}

	public void finishApplication() {
		for (Activity activity : listActivities) {
			activity.finish();
		}
		// Emptying the list after finishing prevents a later call from finishing the same
		// activities again.
		listActivities.clear();
	}

}
