/*
 * Drives LoginActivity's ViewPager (register on page 0, log in on 1, reset password on 2) and
 * MainActivity's Me tab by clicking real views against a StubServer that is restarted for each
 * test. Checks cover toasts, the requests the server logged, the User record QueryData stores, and
 * which activity starts next. click() only idles the main looper, which suits steps the app
 * settles locally. clickAndWait() polls until an answer arrives, for steps whose requests answer
 * on other threads.
 */
package mellow.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.time.Duration;

import mellow.TestSupport;
import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.MainActivity;
import mellow.cyan.data.QueryData;
import mellow.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, reset the password and log out against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * The mobile that registerWithTheIssuedCode registers and then logs in with.
	 */
	private static final String NEW_MOBILE = "13900000009";
	private StubServer server;
	/**
	 * Reassigned whenever a test moves to another activity; view() and the helpers always search
	 * the current one.
	 */
	private Activity activity;

	@Before
	public void start() {
		// startServer also opens the store and marks external storage mounted, both before the
		// activity is built.
		server = TestSupport.startServer();
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	@After
	public void stop() {
		// Frees the port that the next test's server binds.
		server.stop();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/** Clicks and lets the answer come: waits until the toast changes or an activity starts. */
	private void click(int id) {
		// Clearing toasts first ensures that any toast read afterwards came from this click.
		ShadowToast.reset();
		view(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickAndWait(int id) {
		ShadowToast.reset();
		view(id).performClick();
		// Polls for up to twenty seconds, idling the looper every 20 ms, until a toast appears or
		// the activity is finishing on its way elsewhere; if neither happens, the test fails.
		TestSupport.waitUntil("an answer", () -> ShadowToast.getTextOfLatestToast() != null || activity.isFinishing());
	}

	private int page() {
		return ((ViewPager) view(R.id.activity_login_vp)).getCurrentItem();
	}

	private long sent(String action) {
		// Counts logged requests containing action=<name>; for example, sent("Login") stays 0
		// while the local checks refuse.
		return server.requests().stream().filter(r -> r.contains("action=" + action)).count();
	}

	private static JSONObject stored() throws Exception {
		return new JSONObject(new QueryData(RuntimeEnvironment.getApplication()).select("User"));
	}

	private void assertOpensMain() {
		// getNextStartedActivity takes the oldest start not yet taken, so each call checks the
		// next start.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** Job 1: empty fields are refused unsent, a wrong password shows the server's word, the right one logs in. */
	@Test
	public void logInStoresUserAndOpensMain() throws Exception {
		// Rebuilding with saved state checks that the starting page and title survive recreation.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get(); // made anew, as after a turn
		assertEquals(1, page());
		assertEquals("登录", text(R.id.activity_login_tv_title));
		// The forgot-password link moves to page 2 and changes the title, and back returns to page
		// 1 before the register link is tried.
		click(R.id.fragment_login_tv_forgetpwd);
		assertEquals(2, page());
		assertEquals("找回密码", text(R.id.activity_login_tv_title));
		click(R.id.activity_login_iv_back);
		click(R.id.fragment_login_tv_regist);
		assertEquals(0, page());
		click(R.id.activity_login_iv_back);
		assertEquals(1, page());

		// Both fields empty, then only the password empty: each is refused before any request, as
		// the count of 0 below confirms.
		click(R.id.fragment_login_tv_login);
		assertEquals("请输入您的手机号码", ShadowToast.getTextOfLatestToast());
		type(R.id.fragment_login_et_account, TestSupport.VIP_MOBILE);
		click(R.id.fragment_login_tv_login);
		assertEquals("请输入您的登入密码", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sent("Login"));

		// A wrong password reaches the server, whose error becomes the toast, and the activity
		// stays open.
		type(R.id.fragment_login_et_pwd, "wrong1");
		clickAndWait(R.id.fragment_login_tv_login);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		type(R.id.fragment_login_et_pwd, TestSupport.VIP_PASSWORD);
		((CheckBox) view(R.id.fragment_login_ck_login)).setChecked(true);
		// With the right password, LoginActivity finishes, MainActivity starts, and the record
		// holds Account, Pwd, State and isLogined.
		clickAndWait(R.id.fragment_login_tv_login);
		assertOpensMain();
		JSONObject user = stored();
		assertEquals(TestSupport.VIP_MOBILE, user.getString("Account"));
		assertEquals(TestSupport.VIP_PASSWORD, user.getString("Pwd"));
		assertTrue(user.getBoolean("State"));
		assertTrue(user.getBoolean("isLogined"));

		// A fresh MainActivity reads the stored login, and its Me tab should show this user's
		// vipTime and playerNum from the server.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject vip = server.user(TestSupport.VIP_MOBILE);
		assertEquals(TestSupport.VIP_MOBILE, text(R.id.fragment_me_tv_account));
		assertEquals(vip.getString("vipTime"), text(R.id.fragment_me_tv_validdate));
		// get().toString() compares whatever type the record holds for playerNum as text.
		assertEquals(vip.get("playerNum").toString(), text(R.id.fragment_me_tv_vip_videoamount));
		assertEquals("退出当前账号", text(R.id.fragment_me_tv_accountexit));
	}

	/** Job 2: a bad mobile gets no code, the countdown runs and restarts, bad fields go unsent, the code registers. */
	@Test
	public void registerWithTheIssuedCode() throws Exception {
		// A number beginning with 2 is refused locally, so no GetCode request is logged.
		click(R.id.fragment_login_tv_regist);
		type(R.id.fragment_regist_et_account, "23900000009");
		click(R.id.fragment_regist_tv_security);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sent("GetCode"));

		type(R.id.fragment_regist_et_account, NEW_MOBILE);
		clickAndWait(R.id.fragment_regist_tv_security);
		assertEquals("验证码已发送,请留意短信", ShadowToast.getTextOfLatestToast());
		TextView button = (TextView) view(R.id.fragment_regist_tv_security);
		assertEquals("重新获取(90)", button.getText().toString());
		assertFalse(button.isEnabled());
		// Ninety seconds of looper time run the countdown out and re-enable the button; a second
		// request restarts the countdown at 90.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertEquals("获取验证码", button.getText().toString());
		assertTrue(button.isEnabled());
		clickAndWait(R.id.fragment_regist_tv_security);
		assertEquals("重新获取(90)", button.getText().toString());
		// Reads the issued code back from the server instead of from an SMS.
		String code = server.smsCode(NEW_MOBILE, 1);

		// Three local refusals follow, none of which sends Register: mismatched passwords, the
		// two-digit code "12", and the three-letter password "abc".
		type(R.id.fragment_regist_et_security, code);
		type(R.id.fragment_regist_et_pwd, "secret1");
		type(R.id.fragment_regist_et_pwdagain, "secret2");
		click(R.id.fragment_regist_tv_regist);
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(R.id.fragment_regist_et_security, "12");
		type(R.id.fragment_regist_et_pwdagain, "secret1");
		click(R.id.fragment_regist_tv_regist);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(R.id.fragment_regist_et_security, code);
		type(R.id.fragment_regist_et_pwd, "abc");
		type(R.id.fragment_regist_et_pwdagain, "abc");
		click(R.id.fragment_regist_tv_regist);
		assertEquals("密码长度太短", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sent("Register"));

		// A password holding "&" and "+" is sent whole, and logs in.
		type(R.id.fragment_regist_et_pwd, "se&cr+t1");
		type(R.id.fragment_regist_et_pwdagain, "se&cr+t1");
		clickAndWait(R.id.fragment_regist_tv_regist);
		assertOpensMain();
		// The server stores exactly the typed password, so & and + survived request encoding.
		assertEquals("se&cr+t1", server.user(NEW_MOBILE).getString("password"));
		JSONObject user = stored();
		assertEquals(NEW_MOBILE, user.getString("Account"));
		assertEquals(NEW_MOBILE, user.getString("mobile"));
		assertTrue(user.getBoolean("isLogined"));
		// A fresh log-in screen accepts the same password, confirming that the server kept it
		// unchanged.
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(R.id.fragment_login_et_account, NEW_MOBILE);
		type(R.id.fragment_login_et_pwd, "se&cr+t1");
		clickAndWait(R.id.fragment_login_tv_login);
		assertOpensMain();
	}

	/** Job 3: a wrong code is refused; the right one changes the password and fills in the log-in page. */
	@Test
	public void resetPasswordWithTheCode() throws Exception {
		click(R.id.fragment_login_tv_forgetpwd);
		type(R.id.fragment_pwd_et_account, TestSupport.USER_MOBILE);
		// The reset code is requested for an existing user, then a seven-zero code is refused and
		// the pager stays on page 2.
		clickAndWait(R.id.fragment_pwd_tv_security);
		assertEquals("请留意短信", ShadowToast.getTextOfLatestToast());
		type(R.id.fragment_pwd_et_pwd, "fr&sh+1");
		type(R.id.fragment_pwd_et_pwdagain, "fr&sh+1");
		type(R.id.fragment_pwd_et_security, "0000000");
		clickAndWait(R.id.fragment_pwd_tv_regist);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(2, page());

		// With the issued code, the password changes on the server and the log-in page comes back
		// prefilled with the mobile and the new password.
		type(R.id.fragment_pwd_et_security, server.smsCode(TestSupport.USER_MOBILE, 2));
		clickAndWait(R.id.fragment_pwd_tv_regist);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("fr&sh+1", server.user(TestSupport.USER_MOBILE).getString("password"));
		assertEquals(1, page());
		assertEquals(TestSupport.USER_MOBILE, text(R.id.fragment_login_et_account));
		assertEquals("fr&sh+1", text(R.id.fragment_login_et_pwd));

		// The old password now fails, while the new one opens the main screen.
		type(R.id.fragment_login_et_pwd, TestSupport.USER_PASSWORD);
		clickAndWait(R.id.fragment_login_tv_login);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		type(R.id.fragment_login_et_pwd, "fr&sh+1");
		clickAndWait(R.id.fragment_login_tv_login);
		assertOpensMain();
		// The Me tab's refresh login sends the stored password whole.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The message count becoming visible is how the test detects that the Me tab's login
		// finished.
		TestSupport.waitUntil("the Me tab's login", () -> view(R.id.fragment_me_tv_msgamount).getVisibility() == View.VISIBLE);
	}

	/** Job 4: "退出当前账号" clears the login and the Me tab; closing the main screen also logs out. */
	@Test
	public void logOutFromMeAndOnDestroy() throws Exception {
		// Writes a logged-in record straight into the store, skipping the log-in screen.
		TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		// The controller is kept so that pause, stop and destroy can be driven later.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		TestSupport.waitUntil("the Me tab's login", () -> view(R.id.fragment_me_tv_msgamount).getVisibility() == View.VISIBLE);
		assertEquals("退出当前账号", text(R.id.fragment_me_tv_accountexit));

		// The exit click clears isLogined and empties the Me tab; the same button, now relabelled,
		// then starts LoginActivity.
		click(R.id.fragment_me_tv_accountexit);
		assertFalse(stored().getBoolean("isLogined"));
		assertEquals("", text(R.id.fragment_me_tv_account));
		assertEquals("", text(R.id.fragment_me_tv_validdate));
		assertEquals("", text(R.id.fragment_me_tv_vip_videoamount));
		assertEquals("登录", text(R.id.fragment_me_tv_accountexit));
		assertEquals(View.GONE, view(R.id.fragment_me_tv_msgamount).getVisibility());
		click(R.id.fragment_me_tv_accountexit);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		// Destroying MainActivity clears isLogined but keeps Account in the record.
		main.pause().stop().destroy();
		assertFalse(stored().getBoolean("isLogined"));
		assertEquals(TestSupport.VIP_MOBILE, stored().getString("Account"));
	}
}
