/*
 * Fetches text over HTTP and downloads a list of files to external storage on a cached thread
 * pool, reporting each outcome as an integer code plus optional string through a Handler that
 * forwards to the current HttpResult callback. doSend runs executeHttp on a worker and posts
 * HTTP_DONE with the body, while executeHttp itself posts HTTP_TIMEOUT or HTTP_CONNECTFAIL on
 * failure. downLoadFile handles one URL per worker task and then calls itself with the next index,
 * so the list is processed item after item until HTTP_LOADDONE. Both entry points overwrite the
 * shared httpResult field, and destroy clears it so later messages are only logged.
 */
package mellow.cyan.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mellow.cyan.interfas.HttpResult;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;

public class HttpRequest {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Codes carried in msg.what and handed unchanged to HttpResult.result, where listeners compare
	 * against these values.
	 */
	public final static int HTTP_DONE = 16;
	public final static int HTTP_TIMEOUT = 17;
	public final static int HTTP_CONNECTFAIL = 18;
	public final static int HTTP_NOTSAVE = 19;
	public final static int HTTP_SAVEFAIL = 20;
	public final static int HTTP_LOADPERCENT = 21;
	public final static int HTTP_LOADDONE = 22;
	private ExecutorService executorService;
	/**
	 * Download state shared by worker tasks; each download task assigns these before using them.
	 */
	private HttpURLConnection urlConnection;
	private InputStream inputStream;
	private File fileSave;
	private FileOutputStream outputStream;
	/**
	 * Computed on the first download when external storage is mounted, as
	 * <storage>/<package>/img/, and reused by every later call on this instance.
	 */
	private String sdPath;
	private HttpResult httpResult;
	private final Context context;

	/**
	 * Built with no Looper argument, so messages are handled on the thread that constructed this
	 * HttpRequest, which must have a Looper; every worker result is marshalled back here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (httpResult != null) {
				httpResult.result(msg.what, (String) msg.obj);
				// Toasts appear only when a listener is set, in addition to the callback.
				if (msg.what == HTTP_CONNECTFAIL) {
					ToastUtil.show(context, "连接失败");
				} else if (msg.what == HTTP_TIMEOUT) {
					ToastUtil.show(context, "连接超时");
				}
			} else {
				// With no listener only the payload is logged; failure messages carry a null obj.
				LogSwitch.i(TAG, "handleMessage", (String) msg.obj);
			}
			super.handleMessage(msg);
		}
	};

	public HttpRequest(Context context) {
		this.context = context;
		// A cached pool gives each task an idle or new thread, so separate doSend calls can run at
		// the same time.
		executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Stores the callback, then fetches the address on a worker; the body is posted as HTTP_DONE
	 * with the string as obj.
	 */
	public void doSend(final String address, final HttpResult httpResult) {
		this.httpResult = httpResult;
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				String result = executeHttp(address);
				Message msg = new Message();
				// On null executeHttp has already posted its failure.
				if (result != null) {
					msg.what = HTTP_DONE;
					msg.obj = result;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Reads the whole body as one string with line breaks dropped, e.g. lines "a" and "b" become
	 * "ab". Returns null after posting HTTP_TIMEOUT for a socket timeout or HTTP_CONNECTFAIL for
	 * other IO errors, which include a malformed URL since MalformedURLException is an
	 * IOException.
	 */
	private String executeHttp(String address) {
		String result = null;
		Message msg = new Message();
		HttpURLConnection connection = null;
		try {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.build());
				// The VM policy's penaltyDeath ends the process when a leaked SQLite object is
				// detected.
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						.detectLeakedSqlLiteObjects().penaltyDeath().build());
			}
			URL url = new URL(address);
			connection = (HttpURLConnection) url
					.openConnection();
			// 20000 ms each for connecting and reading; exceeding either raises
			// SocketTimeoutException, handled below.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			InputStreamReader inputStreamReader = new InputStreamReader(
					connection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			StringBuffer strBuffer = new StringBuffer();
			String line;
			while (true) {
				line = bufferedReader.readLine();
				if (line == null) {
					break;
				}
				strBuffer.append(line);
			}
			result = strBuffer.toString();
			connection.disconnect();
			inputStreamReader.close();
			bufferedReader.close();
			return result;
		} catch (SocketTimeoutException e) {
			LogSwitch.e(TAG, "executeHttp", "ConnectTimeoutException", e);
			msg.what = HTTP_TIMEOUT;
			handler.sendMessage(msg);
		} catch (IOException e) {
			LogSwitch.e(TAG, "executeHttp", "IOException", e);
			msg.what = HTTP_CONNECTFAIL;
			handler.sendMessage(msg);
		} finally {
			// Runs on every path, so the connection is released on failure too.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Downloads address[index] into sdPath, then chains to index + 1 from the worker, posting
	 * HTTP_DONE with the saved path or HTTP_CONNECTFAIL per item and HTTP_LOADDONE once index
	 * passes the end; two new URLs give DONE, DONE, LOADDONE.
	 */
	public void downLoadFile(final List<String> address, final int index,
			final HttpResult httpResult) {
		this.httpResult = httpResult;
		// Also ends the chain: the last item's task calls back in with index equal to size.
		if (index >= address.size() || address.size() == 0) {
			handler.sendEmptyMessage(HTTP_LOADDONE);
			return;
		}
		if (sdPath == null) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sdPath = Environment.getExternalStorageDirectory().toString();
				sdPath = sdPath + "/" + context.getPackageName() + "/img/";
				File imageFolder = new File(sdPath);
				if (!imageFolder.exists()) {
					imageFolder.mkdirs();
				}
			}
		}
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				boolean isException = false;
				Message msg = new Message();
				try {
					int start = address.get(index).lastIndexOf("/") + 1;
					int end = address.get(index).length();
					String fileName = address.get(index).substring(start, end);
					fileSave = new File(sdPath + fileName);
					// An existing file is not fetched again and posts no message for this index;
					// the chain moves straight on.
					if (fileSave.exists()) {
						downLoadFile(address, index + 1, httpResult);
						return;
					}
					fileSave.createNewFile();
					urlConnection = (HttpURLConnection) new URL(
							address.get(index)).openConnection();
					// Requests an unencoded body so the byte count read can be compared with
					// getContentLength for the percentage.
					urlConnection.setRequestProperty("Accept-Encoding",
							"identity");
					inputStream = urlConnection.getInputStream();
					outputStream = new FileOutputStream(fileSave);
					int fileLength = urlConnection.getContentLength();
					byte data[] = new byte[8 * 1024];
					int total = 0;
					while (true) {
						int count = inputStream.read(data);
						if (count == -1) {
							break;
						}
						outputStream.write(data, 0, count);
						// Pausing 50 ms per read of up to 8 KB limits the download to about 160 KB
						// per second.
						Thread.sleep(50);
						if (httpResult != null) {
							total += count;
							Message msgP = new Message();
							msgP.what = HTTP_LOADPERCENT;
							// Percentage of bytes read so far, using long arithmetic so total *
							// 100 cannot overflow int; 40960 of 81920 bytes gives "50".
							msgP.obj = "" + (total * 100L / fileLength);
							handler.sendMessage(msgP);
						}
					}
					outputStream.flush();
					outputStream.close();
					inputStream.close();
					urlConnection.disconnect();
				} catch (FileNotFoundException e) {
					LogSwitch.e(TAG, "downLoadImage", "FileNotFoundException",
							e);
					isException = true;
				} catch (IOException e) {
					LogSwitch.e(TAG, "downLoadImage", "IOException", e);
					isException = true;
				} catch (InterruptedException e) {
					isException = true;
				}
				if (!isException) {
					msg.what = HTTP_DONE;
					msg.obj = fileSave.toString();
				} else {
					// Deleting the partial file keeps the exists check above from skipping this
					// URL on a later run.
					fileSave.delete();
					msg.what = HTTP_CONNECTFAIL;
				}
				handler.sendMessage(msg);
				// Continues with the next URL even after a failure.
				downLoadFile(address, index + 1, httpResult);
			}
		});
	}

	/**
	 * Only drops the callback; running downloads continue and their messages are just logged.
	 */
	public void destroy() {
		httpResult = null;
	}
}
