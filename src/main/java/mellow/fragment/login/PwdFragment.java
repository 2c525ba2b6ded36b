/*
 * Password reset screen as a support Fragment, with phone number, SMS code and the new password
 * entered twice. Tapping the code button with an 11-character number disables it and starts a
 * 90-second countdown, then requests a code. The countdown is driven by a Runnable that reposts
 * itself every second and a Handler that updates the button label. Submitting validates all four
 * fields and sends the reset. On status "1", the account and new password go to the SelectContent
 * callback with index 1. On destroy, the tick loop is stopped and the remaining seconds are saved
 * under Timer.
 */
package mellow.fragment.login;

import android.annotation.SuppressLint;
import android.content.Context;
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

import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.HttpResult;
import mellow.cyan.interfas.SelectContent;
import mellow.cyan.net.HttpRequest;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.ToastUtil;
import mellow.cyan.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class PwdFragment extends Fragment implements View.OnClickListener {
	private String TAG = getClass().getSimpleName();
	private Context context;
	private SelectContent selectContent;
	/**
	 * Countdown length in seconds; timer is set back to this value when a countdown ends.
	 */
	private final int cycleTime = 90;
	/**
	 * Seconds left in the countdown. It is changed only from handleMessage and holds cycleTime
	 * whenever no countdown has started.
	 */
	private int timer;
	private int displayWidth;
	private int disPlayHeight;
	private EditText etAccount;
	private EditText etSecurity;
	private EditText etPwd;
	private EditText etPwdAgain;
	private TextView tvSecurity;

	public PwdFragment(Context context, SelectContent selectContent) {
		this.context = context;
		this.selectContent = selectContent;
		timer = cycleTime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.v(TAG, "onCreateView", null);
		View view = inflater.inflate(R.layout.fragment_pwd,
				container, false);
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
		// timer is still 90 when no countdown was started, so that value is stored too.
		if (timer > 0) {
			// Cancels the pending tick so that no further runs are scheduled after the fragment is
			// destroyed.
			handler.removeCallbacks(runnable);
			new QueryData(context).update("Timer", timer+"");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_pwd_tv_security:
			String accountSecurity = etAccount.getText().toString();
			// The code request only goes out for an 11-character number and only while the button
			// is enabled, so taps during a countdown do nothing.
			if (accountSecurity.length() == 11) {
				if (tvSecurity.isEnabled()) {
					tvSecurity.setEnabled(false);
					// The first tick runs at once and shows the full count; the network request
					// starts right after it.
					handler.post(runnable);
					getSecurityCode(accountSecurity);
				}
			} else {
				ToastUtil.show(context, "请输入正确的手机号码");
			}
			break;

		case R.id.fragment_pwd_tv_regist:
			String account = etAccount.getText().toString();
			String security = etSecurity.getText().toString();
			String pwd = etPwd.getText().toString();
			String pwdAgain = etPwdAgain.getText().toString();

			// Checks stop at the first failure: an 11-character account, a code of at least 4
			// characters, matching passwords, then a password of at least 4.
			if (account.length() != 11) {
				ToastUtil.show(context, "请输入您的手机号码");
			} else if (security.length() < 4) {
				ToastUtil.show(context, "请输入验证码");
			} else if (!pwd.equals(pwdAgain)) {
				ToastUtil.show(context, "两次输入的密码不一致");
			} else if (pwd.length() < 4) {
				ToastUtil.show(context, "密码长度太短");
			} else {
				resetPassword(account, pwd, security);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化组件
	 * */
	private void initWidget(View view) {
		int[] displayPx = new Tools()
				.getDisplayPxWithoutStateBar(context);
		displayWidth = displayPx[0];
		disPlayHeight = displayPx[1];

		float margin = displayWidth / 15;

		LinearLayout layoutMain = (LinearLayout) view
				.findViewById(R.id.fragment_pwd_layout_top);
		layoutMain.setPadding((int) margin, 0, (int) margin, 0);

		LinearLayout layoutAccount = (LinearLayout) view
				.findViewById(R.id.fragment_pwd_layout_account);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutAccount
				.getLayoutParams();
		linearParams.height = disPlayHeight / 14;
		layoutAccount.setLayoutParams(linearParams);

		etAccount = (EditText) view
				.findViewById(R.id.fragment_pwd_et_account);
		etAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		LinearLayout layoutSecurity = (LinearLayout) view
				.findViewById(R.id.fragment_pwd_layout_security);
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) layoutSecurity
				.getLayoutParams();
		linearParams1.height = disPlayHeight / 14;
		layoutSecurity.setLayoutParams(linearParams1);

		etSecurity = (EditText) view
				.findViewById(R.id.fragment_pwd_et_security);
		etSecurity.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		tvSecurity = (TextView) view
				.findViewById(R.id.fragment_pwd_tv_security);
		// The code button's text is smaller than the other text: height/15/3, so 1820 gives 121,
		// then 40.
		tvSecurity.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 3);
		tvSecurity.setOnClickListener(this);

		LinearLayout layoutPwd = (LinearLayout) view
				.findViewById(R.id.fragment_pwd_layout_pwd);
		LinearLayout.LayoutParams linearParams2 = (LinearLayout.LayoutParams) layoutPwd
				.getLayoutParams();
		linearParams2.height = disPlayHeight / 14;
		layoutPwd.setLayoutParams(linearParams2);

		etPwd = (EditText) view
				.findViewById(R.id.fragment_pwd_et_pwd);
		etPwd.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		LinearLayout layoutPwdAgain = (LinearLayout) view
				.findViewById(R.id.fragment_pwd_layout_pwdagain);
		LinearLayout.LayoutParams linearParams3 = (LinearLayout.LayoutParams) layoutPwdAgain
				.getLayoutParams();
		linearParams3.height = disPlayHeight / 14;
		layoutPwdAgain.setLayoutParams(linearParams3);

		etPwdAgain = (EditText) view
				.findViewById(R.id.fragment_pwd_et_pwdagain);
		etPwdAgain.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		TextView tvLogin = (TextView) view
				.findViewById(R.id.fragment_pwd_tv_regist);
		tvLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) tvLogin
				.getLayoutParams();
		// The submit button spans half the width, so a width of 1080 gives 540.
		relativeParams.width = displayWidth / 2;
		relativeParams.height = disPlayHeight / 14;
		tvLogin.setLayoutParams(relativeParams);
		tvLogin.setOnClickListener(this);

		etAccount.requestFocus();
	}

	/**
	 * 初始化数据
	 * */
	private void initData() {
		
	}

	/**
	 * 验证码
	 * */
	private void getSecurityCode(final String mobile) {
		String url = "http://203.0.113.10/Handler/Ashx_User.ashx?action=GetCode";
		url = url + "&Mobile=" + Uri.encode(mobile);
		url = url + "&flag=2";
		new HttpRequest(context).doSend(url, new HttpResult() {
			@Override
			public void result(int state, String content) {
				if (state == HttpRequest.HTTP_DONE) {
					JSONObject object = null;
					// A reply that fails to parse leaves object null and shows nothing; a status
					// other than "1" also shows nothing.
					try {
						object = new JSONObject(content);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
					if (object != null) {
						if (object.optString("status").equals("1")) {
							ToastUtil.show(context, "请留意短信");
						}
					}
				} else if (state == HttpRequest.HTTP_CONNECTFAIL) {
					ToastUtil.show(context, "连接失败");
				}
			}
		});
	}

	/**
	 * 重置密码
	 * */
	private void resetPassword(final String mobile, final String pwd, String security) {
		String url = "http://203.0.113.10/Handler/Ashx_User.ashx?action=UpdatePassword";
		url = url + "&mobile=" + Uri.encode(mobile);
		url = url + "&passWord=" + Uri.encode(pwd);
		url = url + "&code=" + Uri.encode(security);
		new HttpRequest(context).doSend(url, new HttpResult() {
			@Override
			public void result(int state, String content) {
				if (state == HttpRequest.HTTP_DONE) {
					JSONObject object = null;
					try {
						object = new JSONObject(content);
					} catch (Exception e) {
						LogSwitch.e(TAG, "result", e);
					}
					if (object != null) {
						// On status "1" the account and new password are handed to selectContent
						// with index 1. The server's message is shown whatever the status.
						if (object.optString("status").equals("1")) {
							try {
								JSONObject objectUser = new JSONObject();
								objectUser.put("Account", mobile);
								objectUser.put("Pwd", pwd);
								selectContent.result(1, objectUser);
							} catch (JSONException e) {
								LogSwitch.e(TAG, "result", e);
							}
						}
						ToastUtil.show(context, object.optString("message"));
					} else {
						// Shown only when the reply could not be parsed as JSON.
						ToastUtil.show(context, "注册失败");
					}
				} else if (state == HttpRequest.HTTP_CONNECTFAIL) {
					ToastUtil.show(context, "连接失败");
				}
			}
		});
	}

	// Ticks once per second while the security-code countdown runs
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Rescheduling comes before sending message 0, so the next tick is already queued when
			// handleMessage runs, and handleMessage can cancel it.
			handler.postDelayed(this, 1000);
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * The Handler has no Looper argument, so it binds to the thread that creates the fragment, and
	 * ticks update the button on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The label shows timer before the decrement, so it reads 90, 89, … down to 0. The
			// tick that shows 0 takes the else branch.
			tvSecurity.setText("重新获取(" + timer + ")");
			if (timer >= 1) {
				timer--;
			} else {
				// Removes the run already queued by run(), which ends the one-second loop.
				handler.removeCallbacks(runnable);
				tvSecurity.setText("获取验证码");
				tvSecurity.setEnabled(true);
				// Resetting timer to cycleTime lets the next tap start a fresh countdown from the
				// full count.
				timer = cycleTime;
			}
			super.handleMessage(msg);
		};
	};

}
