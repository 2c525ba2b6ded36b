/*
 * Shows a registration form whose paddings, row heights and text sizes come from the screen's
 * pixel size, checks the typed values locally and sends them to an HTTP service. Tapping the code
 * label requests a verification code and starts a once-per-second countdown. In the countdown, the
 * runnable reposts itself and messages the handler, which updates the label and decrements the
 * shared timer. At zero the handler stops the runnable and re-enables the label. After a
 * successful registration, the first entry of the response's List is stored as the "User" record,
 * MainActivity is started and the host activity is finished.
 */
package mellow.fragment.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.activity.MainActivity;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;

import org.json.JSONObject;

public class RegistFragment extends Fragment implements View.OnClickListener {
	private EditText etAccount, etPwd, etPwdAgain, etSecurity;
	private TextView tvSecurity;
	/**
	 * Pixel width and height from Tools, used as the base for every size set in initWidget.
	 */
	private int displayWidth, disPlayHeight;

	// 发送验证码成功后的Timer
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Reposting before sending the message means the next tick is already queued when
			// handleMessage runs, so its removeCallbacks can cancel it.
			handler.postDelayed(this, 1000);
			handler.sendEmptyMessage(0);
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The label shows the value before it is decremented: starting at 90 it reads 90, 89,
			// … 1, one second each. On the tick that finds 0, the else branch overwrites the text
			// at once, re-enables the label and resets the timer to 90 for the next request.
			tvSecurity.setText("重新获取(" + timer + ")");
			if (timer >= 1)
				timer--;
			else {
				handler.removeCallbacks(runnable);
				tvSecurity.setText("获取验证码");
				tvSecurity.setEnabled(true);
				timer = 90;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Shared by the handler ticks and onDestroy, and reset to 90 only when a countdown finishes.
	 */
	private int timer = 90; // 发送不频繁时间

	private final String TAG = getClass().getSimpleName();
	/**
	 * Used for toasts, requests, storage and starting MainActivity; registUser also casts it to
	 * Activity to finish it.
	 */
	private final Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.v(TAG, "onCreateView", null);
		View view = inflater.inflate(R.layout.fragment_regist, container, false);
		initWidget(view);
		initData();
		return view;
	}

	@Override
	public void onPause() {
		LogSwitch.v(TAG, "onPause", null);
		super.onPause();
	}

	@Override
	public void onResume() {
		LogSwitch.v(TAG, "onResume", null);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		LogSwitch.v(TAG, "onDestroy", null);
		super.onDestroy();
		if (timer > 0) {

			// Drops any queued tick so the countdown stops posting once the fragment is destroyed.
			handler.removeCallbacks(runnable);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_regist_tv_security:
			String mobile = etAccount.getText().toString().trim();
			// Accepts only trimmed input of exactly 11 characters beginning with "1"; for example,
			// "1" followed by ten digits passes, while a 10-character entry is rejected.
			if (mobile.length() != 11 || !mobile.startsWith("1")) {
				ToastUtil.show(context, "请输入正确的手机号码");
				return;
			}
			// A disabled label means a countdown is running, so repeated taps send no second code
			// request.
			if (tvSecurity.isEnabled()) {
				tvSecurity.setEnabled(false);
				handler.post(runnable);
				getSecurityCode(mobile);
			}
			break;
		case R.id.fragment_regist_tv_regist:
			String account = etAccount.getText().toString();
			String security = etSecurity.getText().toString();
			String password = etPwd.getText().toString();
			String pwdAgain = etPwdAgain.getText().toString();
			// Checks run in order and stop at the first failure. The account is not trimmed here,
			// so it must be 11 characters as typed.
			if (account.length() != 11) {
				ToastUtil.show(context, "请输入您的手机号码");
				return;
			}
			if (security.length() < 4) {
				ToastUtil.show(context, "请输入验证码");
				return;
			}
			// Equality is checked before length, so "abc" against "abd" reports a mismatch, while
			// matching "abc" and "abc" reports too short.
			if (!password.equals(pwdAgain)) {
				ToastUtil.show(context, "两次输入的密码不一致");
				return;
			}
			if (password.length() < 4) {
				ToastUtil.show(context, "密码长度太短");
				return;
			}
			registUser(account, password, security);
			break;
		}
	}

	public RegistFragment(Context context, SelectIndex sIndex) {
		this.context = context;
	}

	private void initWidget(View view) {
		// Index 0 is the width and index 1 the height. With a height of 1800 and integer division,
		// rows are 128 px, field text 45 px, code label text 40 px and the register button text 60
		// px.
		int[] display = new Tools().getDisplayPxWithoutStateBar(context);
		displayWidth = display[0];
		disPlayHeight = display[1];
		LinearLayout layoutMain = (LinearLayout) view
				.findViewById(R.id.fragment_regist_layout_top);
		// With a width of 1080, this gives 72 px of padding on each side; the button below gets
		// half the width, 540 px.
		layoutMain.setPadding(displayWidth / 15, 0, displayWidth / 15, 0);
		LinearLayout layoutAccount = (LinearLayout) view
				.findViewById(R.id.fragment_regist_layout_account);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutAccount
				.getLayoutParams();
		linearParams.height = disPlayHeight / 14;
		layoutAccount.setLayoutParams(linearParams);
		etAccount = (EditText) view
				.findViewById(R.id.fragment_regist_et_account);
		etAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);
		LinearLayout layoutSecurity = (LinearLayout) view
				.findViewById(R.id.fragment_regist_layout_security);
		linearParams = (LinearLayout.LayoutParams) layoutSecurity.getLayoutParams();
		linearParams.height = disPlayHeight / 14;
		layoutSecurity.setLayoutParams(linearParams);
		etSecurity = (EditText) view
				.findViewById(R.id.fragment_regist_et_security);
		etSecurity.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);
		tvSecurity = (TextView) view
				.findViewById(R.id.fragment_regist_tv_security);
		tvSecurity.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		tvSecurity.setOnClickListener(this);
		LinearLayout layoutPwd = (LinearLayout) view
				.findViewById(R.id.fragment_regist_layout_pwd);
		linearParams = (LinearLayout.LayoutParams) layoutPwd.getLayoutParams();
		linearParams.height = disPlayHeight / 14;
		layoutPwd.setLayoutParams(linearParams);

		etPwd = (EditText) view.findViewById(R.id.fragment_regist_et_pwd);
		etPwd.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		LinearLayout layoutPwdAgain = (LinearLayout) view
				.findViewById(R.id.fragment_regist_layout_pwdagain);
		linearParams = (LinearLayout.LayoutParams) layoutPwdAgain.getLayoutParams();
		linearParams.height = disPlayHeight / 14;
		layoutPwdAgain.setLayoutParams(linearParams);

		etPwdAgain = (EditText) view
				.findViewById(R.id.fragment_regist_et_pwdagain);
		etPwdAgain.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);
		TextView tvLogin = (TextView) view
				.findViewById(R.id.fragment_regist_tv_regist);
		tvLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvLogin
				.getLayoutParams();
		params.width = displayWidth / 2;
		params.height = disPlayHeight / 14;
		tvLogin.setLayoutParams(params);
		tvLogin.setOnClickListener(this);
		etAccount.requestFocus(); // 获取焦点
	}

	private void initData() {

	}

	/**
	 * 获取验证码
	 * 
	 * @param mobile
	 *            手机号
	 */
	private void getSecurityCode(String mobile) {
		String urlStr = "http://203.0.113.10/Handler/Ashx_User.ashx?action=GetCode";
		urlStr += "&Mobile=" + mobile;
		urlStr += "&flag=1";
		// Only HTTP_DONE results are handled; any other state code gives no feedback while the
		// countdown keeps running.
		new HttpRequest(context).doSend(urlStr, new HttpResult() {
			@Override
			public void result(int stateCode, String requestResult) {
				if (stateCode == HttpRequest.HTTP_DONE) {
					try {
						JSONObject json = new JSONObject(requestResult);
						// Shows the server's message whatever its status; an unparsable body gives
						// a generic failure toast instead.
						ToastUtil.show(context, json.optString("message"));
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
						ToastUtil.show(context, "数据解析失败");
					}
				}
			}
		});
	}

	/**
	 * 注册用户
	 * 
	 * @param mobile
	 *            手机号
	 * @param pwd
	 *            密码
	 * @param security
	 *            验证码
	 */
	private void registUser(final String mobile, final String pwd,
			String security) {
		String urlStr = "http://203.0.113.10/Handler/Ashx_User.ashx?action=Register";
		// Uri.encode keeps characters such as & or spaces in the values from splitting the query
		// string.
		urlStr += "&mobile=" + Uri.encode(mobile);
		urlStr += "&password=" + Uri.encode(pwd);
		urlStr += "&code=" + Uri.encode(security);
		new HttpRequest(context).doSend(urlStr, new HttpResult() {
			@Override
			public void result(int stateCode, String requestResult) {
				if (stateCode == HttpRequest.HTTP_DONE) {
					try {
						JSONObject json = new JSONObject(requestResult);
						// The status is compared as the string "1"; any other value, including a
						// missing one, only shows the server's message.
						if (!json.optString("status").equals("1"))
							ToastUtil.show(context, json.optString("message"));
						else {
							// If List is missing, optJSONArray returns null and the resulting
							// exception lands in the catch, which shows the registration-failed
							// toast.
							json = json.optJSONArray("List").optJSONObject(0);
							// The typed account and password are added alongside the server
							// fields, and isLogined is set to true, so the saved "User" record
							// holds them all.
							json.put("Account", mobile);
							json.put("Pwd", pwd);
							json.put("State", false);
							json.put("isLogined", true); // 将登录状态值改变
							new QueryData(context).update("User",
									json.toString());
							Intent intent = new Intent(context,
									MainActivity.class);
							// The host activity is finished only after MainActivity has started.
							// If the context is not an Activity, the cast throws after the start
							// and the catch still shows the failure toast.
							context.startActivity(intent);
							((Activity) context).finish();
						}
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
						ToastUtil.show(context, "注册失败");
					}
				}
			}
		});
	}
}
