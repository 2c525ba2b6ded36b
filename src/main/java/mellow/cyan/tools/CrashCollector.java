/*
 * Once init has installed the single instance as the default handler, every uncaught exception in
 * the process passes through it. saveCrash writes a report file first, then the exception goes on
 * to the handler that was installed before, so the usual crash handling still follows. init must
 * run before any crash, because saveCrash builds its folder from the stored context.
 */
package mellow.cyan.tools;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃日志收集: 每次崩溃写一个文件到 外部存储/包名/crash/, 由 SendMail 在下次启动时发出
 */
public class CrashCollector implements Thread.UncaughtExceptionHandler {
	private final String TAG = getClass().getSimpleName();
	private static CrashCollector instance;
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashCollector getInstance() {
		if (instance == null) {
			instance = new CrashCollector();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// Guards against calling init again: without it the instance would record itself as
		// defaultHandler and uncaughtException would call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrash(thread, ex);
		// With no earlier handler nothing runs after the report is written.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrash(Thread thread, Throwable ex) {
		// Without mounted external storage no report is written, and the crash still goes on to
		// the earlier handler.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/"
				+ context.getPackageName() + "/crash/");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String text = "时间:" + time + "\n" + "手机品牌:" + Build.BRAND + "\n" + "手机型号:" + Build.MODEL + "\n"
				+ "系统版本:" + Build.VERSION.RELEASE + "\n" + "线程:" + thread.getName() + "\n" + trace;
		try {
			// The millisecond timestamp gives each crash its own file; only two crashes in the
			// same millisecond would share a name.
			FileOutputStream out = new FileOutputStream(new File(folder, "crash-" + System.currentTimeMillis() + ".log"));
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			LogSwitch.e(TAG, "saveCrash", e);
		}
	}
}
