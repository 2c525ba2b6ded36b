/*
 * Login screen as a support Fragment. onCreateView inflates the layout, sizes every widget from
 * the screen size, and prefills the form from the stored User record. A login click checks that
 * both fields are filled and sends the credentials. On status "1" the first user object from the
 * reply is stored as User with the credentials and flags, then MainActivity starts and the host
 * activity finishes. Register and forgot-password taps pass indices 0 and 2 to the SelectIndex
 * callback.
 */
package mellow.fragment.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Used for toasts, storage, requests and starting MainActivity. The login success path casts
	 * it to Activity to finish it.
	 */
	private final Context context;
	private int displayWidth;
	private int disPlayHeight;
	/**
	 * Created on the first login and then reused. Before each later request, destroy() is called
	 * on the same instance.
	 */
	private HttpRequest httpRequest;
	private SelectIndex selectIndex;
	private EditText etAccount;
	private EditText etPwd;
	private CheckBox boxAuto;

	public LoginFragment(Context context, SelectIndex selectIndex) {
		this.context = context;
		this.selectIndex = selectIndex;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogSwitch.v(TAG, "onCreateView", null);
		View view = inflater.inflate(R.layout.fragment_login,
				container, false);
		// initWidget must run before initData, because initData writes into the etAccount, etPwd
		// and boxAuto fields that initWidget assigns.
		initWidget(view);
		// Passing null makes initData read the stored User record rather than an object from the
		// caller.
		initData(null);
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
	public void onStop() {
		LogSwitch.v(TAG, "onStop", null);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_login_tv_regist:
			// The tapped link is reported only as an index; what the host does with 0 or 2 is up
			// to the SelectIndex implementation.
			selectIndex.result(0);
			break;
		case R.id.fragment_login_tv_forgetpwd:
			selectIndex.result(2);
			break;
		case R.id.fragment_login_tv_login:
			String account = etAccount.getText().toString();
			final String pwd = etPwd.getText().toString();
			// Only emptiness is checked here, and the account is checked before the password;
			// length and format are not validated.
			if (account.length() == 0) {
				ToastUtil.show(context, "请输入您的手机号码");
			} else if (pwd.length() == 0) {
				ToastUtil.show(context, "请输入您的登入密码");
			} else {
				loginUser(account, pwd);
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
		// displayPx[0] is used as width and displayPx[1] as height, and every margin, row height
		// and text size below is derived from them.
		int[] displayPx = new Tools()
		.getDisplayPxWithoutStateBar(context);
		displayWidth = displayPx[0];
		disPlayHeight = displayPx[1];

		// The integer division happens before conversion to float, so a width of 1000 gives 66,
		// not 66.67.
		float margin = displayWidth / 15;
		LinearLayout layoutMain = (LinearLayout) view
				.findViewById(R.id.fragment_login_layout_top);
		layoutMain.setPadding((int) margin, 0, (int) margin, 0);

		LinearLayout layoutAccount = (LinearLayout) view
				.findViewById(R.id.fragment_login_layout_account);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutAccount
				.getLayoutParams();
		// Each input row is one fourteenth of the height; for example, 1820 px gives 130.
		linearParams.height = disPlayHeight / 14;
		layoutAccount.setLayoutParams(linearParams);

		etAccount = (EditText) view
				.findViewById(R.id.fragment_login_et_account);
		// Input text size in pixels is height/20/2 with two truncating steps: 1820/20 = 91, then
		// 91/2 = 45.
		etAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		LinearLayout layoutPwd = (LinearLayout) view
				.findViewById(R.id.fragment_login_layout_pwd);
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams) layoutPwd
				.getLayoutParams();
		linearParams1.height = disPlayHeight / 14;
		layoutPwd.setLayoutParams(linearParams1);

		etPwd = (EditText) view.findViewById(R.id.fragment_login_et_pwd);
		etPwd.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		boxAuto = (CheckBox) view.findViewById(R.id.fragment_login_ck_login);
		boxAuto.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);

		TextView tvPwd = (TextView) view
				.findViewById(R.id.fragment_login_tv_forgetpwd);
		tvPwd.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 20 / 2);
		// setFlags replaces every paint flag with underline only, so anti-aliasing has to be
		// switched back on afterwards.
		tvPwd.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvPwd.getPaint().setAntiAlias(true);
		tvPwd.setOnClickListener(this);

		RelativeLayout layoutLogin = (RelativeLayout) view
				.findViewById(R.id.fragment_login_layout_login);
		layoutLogin.setPadding((int) margin, 0, (int) margin, 0);

		TextView tvLogin = (TextView) view
				.findViewById(R.id.fragment_login_tv_login);
		// Button text uses height/15/2: 1820/15 = 121, then 121/2 = 60.
		tvLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) tvLogin
				.getLayoutParams();
		// The login and register buttons each take a third of the width and the same height as the
		// input rows.
		relativeParams.width = displayWidth / 3;
		relativeParams.height = disPlayHeight / 14;
		tvLogin.setLayoutParams(relativeParams);
		tvLogin.setOnClickListener(this);

		TextView tvRegist = (TextView) view
				.findViewById(R.id.fragment_login_tv_regist);
		tvRegist.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		RelativeLayout.LayoutParams relativeParams1 = (RelativeLayout.LayoutParams) tvRegist
				.getLayoutParams();
		relativeParams1.width = displayWidth / 3;
		relativeParams1.height = disPlayHeight / 14;
		tvRegist.setLayoutParams(relativeParams1);
		tvRegist.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 * */
	public void initData(JSONObject objectUser) {
		try {
			if (objectUser == null) {
				String select = new QueryData(context).select("User");
				// When no User record is stored, the fields keep their inflated contents.
				if (select != null) {
					JSONObject object = new JSONObject(select);
					etAccount.setText(object.optString("Account"));
					etPwd.setText(object.optString("Pwd"));
					boxAuto.setChecked(object.optBoolean("State"));
				}
			} else {
				etAccount.setText(objectUser.optString("Account"));
				etPwd.setText(objectUser.optString("Pwd"));
			}
			// Moves the cursor to the end of whatever password was filled in.
			etPwd.setSelection(etPwd.getText().toString().length());
		} catch (Exception e) {
			LogSwitch.e(TAG, "initData", e);
		}
	}

	/**
	 * 登录
	 * */
	private void loginUser(final String account, final String pwd) {
		String url = "http://203.0.113.10/Handler/Ashx_User.ashx?action=Login";
		// Both the account and the password are URL-encoded into the query string before sending.
		url = url + "&mobile=" + Uri.encode(account);
		url = url + "&password=" + Uri.encode(pwd);
		if (httpRequest == null) {
			httpRequest = new HttpRequest(context);
		} else {
			httpRequest.destroy();
		}
		httpRequest.doSend(url, new HttpResult() {
			@Override
			public void result(int state, String content) {
				// Any state other than HTTP_DONE is ignored, so a failed connection shows no
				// message here.
				if (state == HttpRequest.HTTP_DONE) {
					try {
						JSONObject object = new JSONObject(content);
						// Any status other than "1" shows the server's message and leaves the form
						// as it is.
						if (!object.optString("status").equals("1")) {
							ToastUtil.show(context, object.optString("message"));
						} else {
							// The first element of List becomes the stored User record, extended
							// with the typed credentials, the checkbox value and isLogined=true.
							JSONArray array = object.optJSONArray("List");
							object = array.optJSONObject(0);
							object.put("Account", account);
							object.put("Pwd", pwd);
							object.put("State", boxAuto.isChecked());
							object.put("isLogined", true);
							new QueryData(context).update("User", object.toString());
							Intent intent = new Intent(context, MainActivity.class);
							// The host activity is finished after MainActivity starts, so context
							// must be an Activity.
							context.startActivity(intent);
							((Activity) context).finish();
						}
					} catch (JSONException e) {
						LogSwitch.e(TAG, "result", e);
					}
				}
			}
		});
	}

}
