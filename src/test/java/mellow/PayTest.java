/*
 * Tests of PayActivity and of buying VIP time from the Me tab. PayService.biller is a static hook
 * that the first test replaces with a lambda that records each call and chooses the result.
 * tearDown puts back the biller captured when the class was built, so the swap does not carry into
 * other tests. The second test follows a VIP purchase: refused before login, then an order booked
 * on the server, handed to PayActivity in a "GOOD" JSON extra, an account refresh on resume, and a
 * typed quantity.
 */
package mellow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.MainActivity;
import mellow.cyan.activity.PayActivity;
import mellow.cyan.data.UserKey;
import mellow.stub.PayService;
import mellow.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** PayActivity and the billing stand-in; VIP time bought on the "Me" tab. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * Captured when the test instance is built, before any test replaces the static field, so
	 * tearDown can restore it.
	 */
	private final PayService.Biller unpaid = PayService.biller;
	private StubServer server;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		PayService.biller = unpaid;
		server.stop();
	}

	@Test
	public void payTellsUnpaidOrPaid() throws Exception {
		// Product 1 gets a quantity of 3 and an order id; 19.8 × 3 = 59.4 is the total the screen
		// must show.
		JSONObject good = server.table("products").getJSONObject(1).put("Amount", "3").put("orderID", "QB1");
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PayActivity.class).putExtra("GOOD", good.toString())).setup().get();
		TextView order = pay.findViewById(R.id.activity_pay_tv_order);
		assertEquals("商品:魔术扑克牌\n专业魔术师用牌\n单价:￥19.8 × 3\n订单号:QB1\n订单总额:￥59.4", order.getText().toString());

		List<String> handed = new ArrayList<>();
		// A one-element array lets the lambda read a flag that the test changes later, since
		// lambdas only capture effectively final locals.
		boolean[] paid = { false };
		PayService.biller = (channel, orderID, total, notify) -> {
			handed.add(channel + " " + orderID + " " + total + " " + notify);
			// While paid[0] is false the call goes to the original biller, which the following
			// assertions expect to report the order as unpaid.
			return paid[0] || unpaid.pay(channel, orderID, total, notify);
		};
		pay.findViewById(R.id.activity_pay_layout_wx).performClick();
		// The biller receives the channel, the order id, the 59.4 total and the channel's notify
		// address from UserKey.
		assertEquals("WX QB1 59.4 " + UserKey.AddressPayWX, handed.get(0));
		assertEquals("支付未完成,订单未付款", ShadowToast.getTextOfLatestToast());
		// The payment result is appended to the order text after a newline, as well as shown in a
		// toast.
		assertTrue(order.getText().toString().endsWith("\n支付未完成,订单未付款"));
		// A failed payment keeps the screen open so that another channel can be tried.
		assertFalse(pay.isFinishing());

		paid[0] = true;
		pay.findViewById(R.id.activity_pay_layout_zfb).performClick();
		assertEquals("ZFB QB1 59.4 " + UserKey.AddressPayZFB, handed.get(1));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertTrue(order.getText().toString().endsWith("\n支付成功"));
	}

	private static long logins(StubServer server) {
		// Counts the server requests that log in, so the test can tell when a resume has logged in
		// again.
		return server.requests().stream().filter(r -> r.contains("action=Login")).count();
	}

	@Test
	public void vipTimeNeedsLoginThenOrdersAndRefreshes() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.activity_main_layout_menu_me).performClick();
		ListView vip = main.findViewById(R.id.fragment_me_list_buy);
		ViewGroup qq = main.findViewById(R.id.fragment_me_gv_qq);
		// The three VIP prices and two QQ entries load from the server, so the test polls until
		// all the rows exist.
		TestSupport.waitUntil("the VIP prices", () -> vip.getChildCount() == 3 && qq.getChildCount() == 2);
		String[] names = { "一个视频/2￥", "一个星期/15￥", "一个月/45￥" };
		for (int i = 0; i < 3; i++) {
			assertEquals(names[i], ((TextView) vip.getChildAt(i).findViewById(R.id.item_service_tv_name)).getText().toString());
		}
		assertEquals("987654321", ((TextView) qq.getChildAt(1).findViewById(R.id.item_qq_tv_title)).getText().toString());
		TextView msgs = main.findViewById(R.id.fragment_me_tv_msgamount);
		// No unread badge is shown before login.
		assertEquals(View.GONE, msgs.getVisibility());
		vip.getChildAt(1).findViewById(R.id.item_service_tv_buy).performClick();
		// Without a login, buy only shows a toast and books nothing.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		TestSupport.storeLogin(server, TestSupport.USER_MOBILE, TestSupport.USER_PASSWORD);
		// The resume makes the tab pick up the stored login.
		controller.pause().resume();
		// One tap on add raises the week row's amount to 2, so 15 × 2 = 30.0 is the expected
		// total.
		vip.getChildAt(1).findViewById(R.id.item_service_iv_amount_add).performClick();
		vip.getChildAt(1).findViewById(R.id.item_service_tv_buy).performClick();
		// A dialog stays up while the order request runs and is closed before PayActivity starts.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
		// still returns it.
		TestSupport.waitUntil("the VIP order", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("订单总额:￥30.0", ShadowToast.getTextOfLatestToast());
		// The new order is expected first among this user's orders.
		JSONObject order = server.orders(TestSupport.USER_MOBILE).getJSONObject(0);
		assertEquals(2, order.getInt("type"));
		assertEquals(2, order.getInt("vipType"));
		assertEquals(2, order.getInt("num"));
		// The order request must carry the VIP order type and end with the computed price of 30.0.
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("OrderType=2") && r.endsWith("&price=30.0")));
		Intent pay = shadowOf(main).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		JSONObject good = new JSONObject(pay.getStringExtra("GOOD"));
		assertEquals(order.getString("OrderNo"), good.getString("orderID"));
		assertEquals(2, good.getInt("Amount"));
		// The intent carries the unit price as a string, not the total.
		assertEquals("15", good.getString("price"));

		long before = logins(server);
		controller.pause().resume();
		// Resuming logs in again, which refreshes the account and shows one unread message for
		// this user.
		TestSupport.waitUntil("the account refreshed", () -> logins(server) > before && msgs.getVisibility() == View.VISIBLE);
		assertEquals("1", msgs.getText().toString());

		// A typed amount is the one that is booked, priced, told and paid.
		((EditText) vip.getChildAt(2).findViewById(R.id.item_service_et_amount)).setText("4");
		vip.getChildAt(2).findViewById(R.id.item_service_tv_buy).performClick();
		TestSupport.waitUntil("the typed order", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("订单总额:￥180.0", ShadowToast.getTextOfLatestToast());
		good = new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("GOOD"));
		assertEquals(4, good.getInt("Amount"));
		JSONArray orders = server.table("orders");
		// In the raw table the new order is the last entry, while orders(user) above gave the
		// newest first.
		order = orders.getJSONObject(orders.length() - 1);
		assertEquals(good.getString("orderID"), order.getString("OrderNo"));
		assertEquals(4, order.getInt("num"));
		assertEquals(180.0, order.getDouble("price"), 0);
		// The request must end with the typed count and the price computed from it.
		assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("&num=4&price=180.0")));
	}
}
