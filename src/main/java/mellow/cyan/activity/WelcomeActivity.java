/*
 * Runs the launch screen that gates entry to MainActivity. Each onResume checks the signature and,
 * if that passes, a fixed expiry cutoff, then sends a validate request. A reply with status 1
 * starts auto-login and posts runnable after waitTime. The runnable sends message 0, and
 * handleMessage opens MainActivity and finishes this screen. onPause removes the pending runnable,
 * and onStop starts a thread that calls sendException.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.mail.SendMail;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.DrawHorse;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.VerifySign;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	private final String TAG = getClass().getSimpleName();
	private final Context context = this;
	/**
	 * Holds only the auto-login request, so onDestroy can release it; the validate request is
	 * never stored.
	 */
	private HttpRequest httpRequest;

	/** 进入主界面的启动时间间隔 */
	private final int waitTime = 3000;
	private ImageView ivHome;
	private TextView textViewRemind;
	/**
	 * Only sends message 0; postDelayed on this runnable sets when the jump happens, and
	 * removeCallbacks on it cancels the jump.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			handler.sendEmptyMessage(0);
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent(context, MainActivity.class);
			startActivity(intent);
			((Activity) context).finish();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogSwitch.v(TAG, "onCreate", null);
		setContentView(R.layout.activity_welcome);

		textViewRemind = (TextView) findViewById(R.id.activity_home_textview_remind);
		ivHome = (ImageView) findViewById(R.id.activity_welcome_iv_loading);
	}

	@Override
	public void onResume() {
		LogSwitch.v(TAG, "onResume", null);
		super.onResume();
		// The checks run on every resume, so coming back after a pause sends a new validate
		// request and schedules the jump again.
		initWidget();
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
		// Cancels a jump that is still waiting when the screen loses focus.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onStop() {
		LogSwitch.v(TAG, "onStop", null);
		super.onStop();
		// Each onStop starts a new thread, so sendException runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new SendMail(context).sendException();
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		LogSwitch.v(TAG, "onDestroy", null);
		super.onDestroy();
		if (httpRequest != null) {
			httpRequest.destroy();
		}
	}

	private void initWidget() {

		// A failed signature check skips the expiry check and the network entirely and shows the
		// notice branch.
		boolean isRight = new VerifySign(context).isRight();

		if (isRight) {
			// 检查有效期限
			SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			// A yyyyMMdd string orders year, month and day by significance, so comparing the
			// parsed numbers gives calendar order.
			long todayInteger = Long.parseLong(sdfDateFormat.format(new Date()));
			long maxInteger = 20161231L;
			// Past the cutoff, the screen shows the expired message and sends nothing.
			if (todayInteger > maxInteger) {
				ivHome.setImageResource(R.drawable.ic_loadfail);
				ivHome.setScaleType(ImageView.ScaleType.CENTER);
				textViewRemind.setText("此版本已过期!");
			} else {
				String address = "http://vendor.example/Handler/Ashx_Project.ashx?act=Validate";
				address += "&appid=" + "YOUR_APP_ID";
				new HttpRequest(context).doSend(address, new HttpResult() {

					@Override
					public void result(int num, String content) {
						switch (num) {
						// Only result code 16 is parsed; every other code shows the network error
						// text.
						case 16:
							try {
								JSONObject jsonObject = new JSONObject(content);
								// optInt also accepts a numeric string, and a missing status reads
								// as 0, which takes the failure branch.
								if (jsonObject.optInt("status") == 1) {
									// Auto-login is only started here; the jump to MainActivity
									// does not wait for its reply.
									checkAutoLogin();
									ivHome.setImageResource(R.drawable.bg_welcome);
									// Removing before posting stops a repeated reply from queueing
									// two jumps.
									handler.removeCallbacks(runnable);
									handler.postDelayed(runnable, waitTime);
								} else {
									ivHome.setImageResource(R.drawable.ic_loadfail);
									ivHome.setScaleType(ImageView.ScaleType.CENTER);
									textViewRemind.setText("测试版本已过有效期,请联系相关人员!");
									
								}
							} catch (Exception e) {
								// Any exception is only logged, and the screen stays as it is.
								LogSwitch.e(TAG, "onCreate", e);
							}
							break;
						default:
							ivHome.setImageResource(R.drawable.ic_loadfail);
							ivHome.setScaleType(ImageView.ScaleType.CENTER);
							textViewRemind.setText("网络异常,请检查网络");
							break;
						}
					}
				});
			}
		} else {
			String reminder = "健康生活,拒绝盗版\n";
			reminder += "该程序已被他人非法改装\n";
			reminder += "QQ:123456789";
			textViewRemind.setText(reminder);
			ivHome.setVisibility(View.GONE);
			LinearLayout layoutHorse = (LinearLayout) findViewById(R.id.activity_home_layout_horse);
			// The horse view gets a fixed 410 by 650 pixel area.
			layoutHorse.setLayoutParams(new LinearLayout.LayoutParams(410, 650));
			layoutHorse.addView(new DrawHorse(context));
		}
	}

	/**
	 * Does nothing when no "User" record exists. If the record parses and its "State" is true,
	 * logs in again with the stored "Account" and "Pwd" and merges the reply into the record.
	 */
	private void checkAutoLogin() {
		QueryData queryData = new QueryData(context);
		final String infoUser = queryData.select("User");
		if (infoUser == null) {
			LogSwitch.i(TAG, "checkAutoLogin", "First Use");
		} else {
			LogSwitch.i(TAG, "checkAutoLogin", "User Info found");
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(infoUser);
			} catch (JSONException e) {
				LogSwitch.e(TAG, "checkAutoLogin", e);
			}
			// A record that fails to parse leaves jsonObject null, and a missing "State" reads as
			// false; neither sends a request.
			if (jsonObject != null && jsonObject.optBoolean("State")) {
				String address = "http://203.0.113.10/Handler/Ashx_User.ashx?action=Login";
				address += "&mobile=" + Uri.encode(jsonObject.optString("Account"));
				// Uri.encode escapes reserved characters in the account and password before they
				// go into the query.
				address += "&password=" + Uri.encode(jsonObject.optString("Pwd"));
				// A final copy is needed so the callback can write into the parsed record.
				final JSONObject temp = jsonObject;
				httpRequest = new HttpRequest(context);
				httpRequest.doSend(address, new HttpResult() {

					@Override
					public void result(int num, String content) {
						try {
							switch (num) {
							case HttpRequest.HTTP_DONE:
								JSONObject jsonObject = new JSONObject(content);
								// A status other than "1" shows the message and leaves the stored
								// record unchanged.
								if (!jsonObject.optString("status").equals("1")) {
									ToastUtil.show(context, jsonObject.optString("message"));
									break;
								}
								// Every key of the first "List" entry is copied into the stored
								// record, replacing any key with the same name.
								JSONObject jsonObject1 = jsonObject.optJSONArray("List").optJSONObject(0);
								Iterator<String> it = jsonObject1.keys();
								while (it.hasNext()) {
									String key = it.next();
									temp.put(key, jsonObject1.opt(key));
								}
								temp.put("isLogined", true);
								// The merged record, now marked isLogined, replaces the stored
								// "User" entry.
								new QueryData(context).update("User", temp.toString());
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							LogSwitch.e(TAG, "result", e);
						}
					}
				});
			}
		}

	}
}
