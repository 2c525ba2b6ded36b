/*
 * Robolectric tests of the order screen, a three-page FixedPager that opens on the middle page,
 * with paid orders (status 2) on page 0 and unpaid ones (status 1) on page 2. expected filters the
 * server's orders by status as the reference list. shown reads the row views the list has laid
 * out, and loadBoth checks a first page of ten and then all eleven after "load more". The tests
 * cover the login gate on the Me row, the detail popup, the order in which back acts, cancelling
 * with a confirmation, and handing an order to PayActivity. fromMe, frame, text and popup are
 * package-level so that the other test classes can import them.
 */
package mellow;

import static mellow.TestSupport.VIP_MOBILE;
import static mellow.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mellow.cyan.activity.MainActivity;
import mellow.cyan.activity.OrderActivity;
import mellow.cyan.activity.PayActivity;
import mellow.cyan.adapter.FragmentAdapter;
import mellow.cyan.adapter.OrderAdapter;
import mellow.cyan.widget.FixedPager;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My orders as MeFragment opens them: both lists with their next page, the detail popup, cancel and pay. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Started before and stopped after every test, as in the other test classes.
	 */
	private StubServer server;

	@Before
	public void start() {
		server = TestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Clicks one of MeFragment's rows on the main screen and returns the intent it starts. */
	static Intent fromMe(ActivityController<MainActivity> main, int row) {
		// getNextStartedActivity removes the intent it returns, so a later call sees only newer
		// starts. It returns null when the click starts nothing, as in the not-logged-in case
		// below.
		main.get().findViewById(row).performClick();
		return shadowOf(main.get()).getNextStartedActivity();
	}

	/** Idles past the next frame, so the lists lay out their rows. */
	static void frame() {
		// The main looper only runs posted work when told to; advancing it 50 ms lets pending
		// layout and posted callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static String text(View view, int id) {
		// Throws if the id is missing (null) or is not a TextView, which fails the test at the
		// lookup.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static PopupWindow popup() {
		// Only the most recently shown popup is returned, so a test that opens a second popup must
		// keep a reference to the first one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The pager's page 0 (FinishedFragment) or 2 (UnfinishedFragment). */
	private static View page(OrderActivity activity, int index) {
		FixedPager pager = (FixedPager) activity.findViewById(R.id.activity_order_vp);
		// The view comes from the fragment that the adapter holds at that index, so it is null
		// until that fragment has created its view.
		return ((FragmentAdapter) pager.getAdapter()).getItem(index).getView();
	}

	private static ListView list(View page) {
		return (ListView) page.findViewById(R.id.fragment_orderstate_lv);
	}

	/** The order numbers the list shows, after its rows are laid out. */
	private static List<String> shown(View page, String state) {
		// Rows are read only after a frame, so a count just changed by the adapter is already laid
		// out.
		frame();
		ListView list = list(page);
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every shown row must carry the state label of its page; a paid order on the unpaid
			// list fails here.
			assertEquals("订单状态:" + state, text(list.getChildAt(i), R.id.item_order_tv_state));
			// The label prefix is stripped so that the number compares directly with the server's
			// OrderNo.
			numbers.add(text(list.getChildAt(i), R.id.item_order_tv_no).replace("订单编号:", ""));
		}
		return numbers;
	}

	/** The server's orders of this user and status, newest first, as the lists page them. */
	private List<String> expected(int status) {
		// The server array's order is kept, and the lists must show the orders in that same order.
		JSONArray all = server.orders(VIP_MOBILE);
		List<String> numbers = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optInt("status") == status) {
				numbers.add(all.optJSONObject(i).optString("OrderNo"));
			}
		}
		return numbers;
	}

	/** Shows a list's first page, then "load more" for the second; the button goes at the end. */
	private void loadBoth(View page, int status, String state) {
		List<String> all = expected(status);
		// Eleven orders on a page size of ten put exactly one order on the second page, which is
		// what makes the button disappear.
		assertEquals(11, all.size());
		assertEquals(all.subList(0, 10), shown(page, state));
		View more = page.findViewById(R.id.fragment_orderstate_tv_loadmore);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// The second page loads asynchronously; the adapter count going from 10 to 11 shows it has
		// arrived.
		waitUntil("the second page", () -> list(page).getAdapter().getCount() == 11);
		assertEquals(all, shown(page, state));
		assertEquals(View.GONE, more.getVisibility());
	}

	private static void click(ListView list, int position) {
		// The position also serves as the row id, and the list's item click listener receives the
		// laid-out child at that position.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private OrderActivity openOrders() throws Exception {
		// The login is stored first, so the lists load the VIP user's orders.
		TestSupport.storeLogin(server, VIP_MOBILE, TestSupport.VIP_PASSWORD);
		OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)).setup().recreate().get(); // made anew, as after a turn
		// The pages are looked up only after recreate, so they are the rebuilt fragments' views
		// and not the destroyed ones'.
		View paid = page(activity, 0), unpaid = page(activity, 2);
		// Both side pages load on opening, not only when shown, so both adapters are awaited here.
		waitUntil("both first pages", () -> list(paid).getAdapter() != null && list(unpaid).getAdapter() != null);
		return activity;
	}

	@Test
	public void ordersOpenFromMeAndShowBothListsWithDetails() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Before login the row starts no activity and only shows a toast.
		assertNull(fromMe(main, R.id.fragment_me_layout_order));
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		TestSupport.storeLogin(server, VIP_MOBILE, TestSupport.VIP_PASSWORD);
		// Pausing and resuming makes the Me tab read the login just stored; without it the click
		// would still be refused.
		main.pause().resume();
		Intent intent = fromMe(main, R.id.fragment_me_layout_order);
		assertEquals(OrderActivity.class.getName(), intent.getComponent().getClassName());

		OrderActivity activity = openOrders();
		FixedPager pager = (FixedPager) activity.findViewById(R.id.activity_order_vp);
		// The screen opens on the middle page, between paid (0) and unpaid (2).
		assertEquals(1, pager.getCurrentItem());
		activity.findViewById(R.id.fragment_orderdirc_tv_finish).performClick();
		assertEquals(0, pager.getCurrentItem());
		View paid = page(activity, 0);
		loadBoth(paid, 2, "已付款");

		// The oldest paid order, from the second page, in its detail popup.
		JSONObject order = server.orders(VIP_MOBILE).getJSONObject(21);
		// Row 10 exists only after loadBoth has loaded the second page.
		click(list(paid), 10);
		View detail = popup().getContentView();
		assertTrue(popup().isShowing());
		assertEquals(order.optString("name"), text(detail, R.id.layout_order_tv_name));
		assertEquals("总价格:" + order.optString("price") + "￥", text(detail, R.id.layout_order_tv_detail_total));
		assertEquals("订单号:" + order.optString("OrderNo"), text(detail, R.id.layout_order_tv_no));
		assertEquals("订单状态:已付款", text(detail, R.id.layout_order_tv_state));
		assertEquals("商品名称:" + order.optString("name"), text(detail, R.id.layout_order_tv_detail_name));
		// The amount and date are fixed values from the server's data for this order.
		assertEquals("商品数量:2", text(detail, R.id.layout_order_tv_detail_amount));
		assertEquals("邮寄地址:" + order.optString("address"), text(detail, R.id.layout_order_tv_detail_postaddress));
		assertEquals("下单时间:2016-01-05 10:12:00", text(detail, R.id.layout_order_tv_detail_date));

		// Back closes the popup first, then returns to the middle page.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back is consumed by closing the popup and leaves the pager on page 0.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(popup().isShowing());
		assertEquals(0, pager.getCurrentItem());
		// With no popup open, back moves the pager to the middle page instead of finishing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, pager.getCurrentItem());

		activity.findViewById(R.id.fragment_orderdirc_tv_unfinish).performClick();
		assertEquals(2, pager.getCurrentItem());
		loadBoth(page(activity, 2), 1, "未付款");
		// The back image behaves like the key: from a side page it returns to page 1, and only
		// from page 1 does it finish.
		activity.findViewById(R.id.activity_order_iv_back).performClick();
		assertEquals(1, pager.getCurrentItem());
		activity.findViewById(R.id.activity_order_iv_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpaidOrderCancelsAfterAskingAndPays() throws Exception {
		OrderActivity activity = openOrders();
		activity.findViewById(R.id.fragment_orderdirc_tv_unfinish).performClick();
		View unpaid = page(activity, 2);
		loadBoth(unpaid, 1, "未付款");
		// This snapshot is taken before any cancel, so it can be compared with the server after
		// each step.
		List<String> before = expected(1);
		String last = before.get(10);

		// An order without a picture address still shows.
		JSONArray orders = server.orders(VIP_MOBILE);
		// The server's own order object loses its picture address, and a fresh adapter draws it
		// with no convertView; the row must still show the order number.
		orders.getJSONObject(0).remove("imagurl");
		View row = new OrderAdapter(activity, orders).getView(0, null, list(unpaid));
		assertEquals("订单编号:" + orders.getJSONObject(0).getString("OrderNo"), text(row, R.id.item_order_tv_no));

		// "cancel" on the last row asks; the dialog's own cancel keeps the order.
		click(list(unpaid), 10);
		PopupWindow detail = popup();
		// The pay and cancel actions are shown for an unpaid order.
		assertEquals(View.VISIBLE, detail.getContentView().findViewById(R.id.layout_order_layout_pay).getVisibility());
		detail.getContentView().findViewById(R.id.layout_order_tv_cancel).performClick();
		// The confirmation is a second popup; detail keeps the reference to the first one, which
		// popup() no longer returns.
		PopupWindow ask = popup();
		assertTrue(ask.isShowing());
		ask.getContentView().findViewById(R.id.layout_delete_tv_cancel).performClick();
		assertFalse(ask.isShowing());
		// Cancelling the confirmation leaves the server's unpaid orders unchanged.
		assertEquals(before, expected(1));

		// "sure" deletes it on the server and from the list, the last row too, with storage gone as well.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		detail.getContentView().findViewById(R.id.layout_order_tv_cancel).performClick();
		ask.getContentView().findViewById(R.id.layout_delete_tv_sure).performClick();
		assertFalse(ask.isShowing());
		// The delete is asynchronous; the count dropping from 11 to 10 shows the row is gone.
		waitUntil("the deleted row to go", () -> list(unpaid).getAdapter().getCount() == 10);
		assertFalse(detail.isShowing());
		// Both the server and the list now hold the first ten orders, so the last row was the one
		// removed.
		assertEquals(before.subList(0, 10), expected(1));
		assertEquals(before.subList(0, 10), shown(unpaid, "未付款"));

		// "pay" opens PayActivity with the order.
		click(list(unpaid), 0);
		// The same detail popup object serves the newly clicked row, so its pay button acts on
		// order 0.
		detail.getContentView().findViewById(R.id.layout_order_tv_pay).performClick();
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		String shownOrder = text(payActivity.getWindow().getDecorView(), R.id.activity_pay_tv_order);
		// The pay screen's text must contain the first unpaid order's number.
		assertTrue(shownOrder, shownOrder.contains("订单号:" + before.get(0)));
	}
}
