/*
 * Static logging helpers that prefix each message with a fixed text and the method name, and write
 * to android.util.Log only while UserKey.isDeveloping is true and the threshold log is greater
 * than the call's level. Because the test is log > level, lowering log silences error first: log =
 * 3 keeps only verbose and debug, and 1 or less silences all, while the default 6 lets every level
 * through.
 */
package mellow.cyan.tools;

import android.util.Log;

import mellow.cyan.data.UserKey;

public class LogSwitch {
	private static final String author = "小明有指示-->";
	/**
	 * Joins method name and text, so method "load" with text "x" logs prefix + "load()\n-->>x".
	 */
	private static final String sign = "()\n-->>";
	/**
	 * Public and mutable, so any caller can change the threshold at run time.
	 */
	public static int log = 6;
	private static final int VERBOSE_LEVEL = 1;
	private static final int DEBUG_LEVEL = 2;
	private static final int INFO_LEVEL = 3;
	private static final int WARN_LEVEL = 4;
	private static final int ERROR_LEVEL = 5;

	public static void v(String className, String methodName,
			String describe) {
		if (UserKey.isDeveloping && log > VERBOSE_LEVEL) {
			Log.v(className, author + methodName + sign + describe);
		}
	}

	public static void d(String className, String methodName,
			String describe) {
		if (UserKey.isDeveloping && log > DEBUG_LEVEL) {
			Log.d(className, author + methodName + sign + describe);
		}
	}

	public static void i(String className, String methodName, String describe) {
		if (UserKey.isDeveloping && log > INFO_LEVEL) {
			Log.i(className, author + methodName + sign + describe);
		}
	}

	public static void w(String className, String methodName, String describe) {
		if (UserKey.isDeveloping && log > WARN_LEVEL) {
			Log.w(className, author + methodName + sign + describe);
		}
	}

	public static void e(String className, String methodName, String describe) {
		if (UserKey.isDeveloping && log > ERROR_LEVEL) {
			Log.e(className, author + methodName + sign + describe);
		}
	}

	public static void e(String className, String methodName,
			Throwable err) {
		if (UserKey.isDeveloping && log > ERROR_LEVEL) {
			Log.e(className, author + methodName + sign + err);
			// Second entry prints the throwable with its stack trace under a tag of the method
			// name plus "():".
			Log.e(methodName + "():", "", err);
		}
	}

	public static void e(String className, String methodName,
			String describe, Throwable err) {
		if (UserKey.isDeveloping && log > ERROR_LEVEL) {
			Log.e(className, author + methodName + sign + describe + "↓");
			// Same split as above: a summary line under className, then the stack trace under the
			// method tag.
			Log.e(methodName + "():", "", err);
		}
	}
}
