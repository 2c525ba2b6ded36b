/*
 * Robolectric tests of MainActivity's shop tab: the product rows, the per-row quantity stepper,
 * "load more", and buy with and without a login. openShop must run first, because it sets the main
 * and list fields that row, text and clicks read. row scrolls the list before looking up a child,
 * since a ListView holds views only for its visible rows. The second test also checks that rows
 * recycled by scrolling act on the product and quantity they currently show.
 */
package mellow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.time.Duration;

import mellow.cyan.activity.AddressActivity;
import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.MainActivity;
import mellow.cyan.adapter.BuyAdapter;
import mellow.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The shop tab: its products, the quantity, "load more", and "buy" with and without a login. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private StubServer server;
	/**
	 * Set by openShop; null until it runs.
	 */
	private MainActivity main;
	private ListView list;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** MainActivity on the shop tab, after the tab's 10 s wait and its first page. */
	private void openShop() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.activity_main_layout_menu_shop).performClick();
		// The tab waits 10 s before loading, so the looper clock is advanced that far instead of
		// the test sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		list = main.findViewById(R.id.fragment_shop_lv_good);
		// Both an adapter and a laid-out child are awaited, since the rows are read straight
		// after.
		TestSupport.waitUntil("the first page of products", () -> list.getAdapter() != null && list.getChildCount() > 0);
	}

	private View row(int position, int id) {
		// setSelection scrolls the position into view, and the idle lets the list lay it out. The
		// child index is relative to the first visible row, for example position 9 with row 5
		// first visible is child 4.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	private String text(int position, int id) {
		return ((TextView) row(position, id)).getText().toString();
	}

	/**
	 * Repeats a short or long click and returns the quantity text afterwards. row is called again
	 * on each pass, so every click reaches the view currently bound to that position.
	 */
	private String clicks(int position, int id, int times, boolean longPress) {
		for (int i = 0; i < times; i++) {
			if (longPress) {
				row(position, id).performLongClick();
			} else {
				row(position, id).performClick();
			}
		}
		return text(position, R.id.item_shop_et_amount);
	}

	@Test
	public void productsQuantityAndLoadMore() {
		openShop();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("商品名:魔术硬币套装", text(0, R.id.item_shop_tv_name));
		assertEquals("价格:￥29.9", text(0, R.id.item_shop_tv_price));
		assertEquals("简介:五枚特制硬币,附教学视频", text(0, R.id.item_shop_tv_intro));

		assertEquals("1", text(0, R.id.item_shop_et_amount));
		// The assertions fix the stepper's rules: a short click moves by 1 within 1 to 99. A long
		// press moves by 10 only when the result stays in range, and otherwise it changes nothing.
		// For example, 3 long-reduced stays 3, 83 + 10 = 93 is taken but a second long add (103)
		// is not, and short adds stop at 99.
		assertEquals("1", clicks(0, R.id.item_shop_iv_amount_reduce, 1, false));
		assertEquals("3", clicks(0, R.id.item_shop_iv_amount_add, 2, false));
		assertEquals("3", clicks(0, R.id.item_shop_iv_amount_reduce, 1, true));
		assertEquals("83", clicks(0, R.id.item_shop_iv_amount_add, 8, true));
		assertEquals("93", clicks(0, R.id.item_shop_iv_amount_add, 2, true));
		assertEquals("99", clicks(0, R.id.item_shop_iv_amount_add, 7, false));
		assertEquals("89", clicks(0, R.id.item_shop_iv_amount_reduce, 1, true));

		// This view is the list's "load more" button, despite its id.
		TextView more = main.findViewById(R.id.fragment_shop_tv_video);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Ten products on the first page and two more on the second give 12.
		TestSupport.waitUntil("the second page", () -> list.getAdapter().getCount() == 12);
		assertEquals(View.GONE, more.getVisibility());
		// Appending the second page leaves the first row unchanged.
		assertEquals("商品名:魔术硬币套装", text(0, R.id.item_shop_tv_name));
		String eleventh = server.table("products").optJSONObject(10).optString("name");
		assertEquals("商品名:" + eleventh, text(10, R.id.item_shop_tv_name));

		// A product without a picture address, then storage gone: the rows still draw.
		JSONArray products = server.table("products");
		// The first product loses its picture address on the server's own data. The row must then
		// draw with storage both mounted and unmounted, through a fresh adapter with no
		// convertView.
		products.optJSONObject(0).remove("imagurl");
		for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED}) {
			ShadowEnvironment.setExternalStorageState(state);
			View row = new BuyAdapter(main, products, null).getView(0, null, list);
			assertEquals("商品名:魔术硬币套装", OrderTest.text(row, R.id.item_shop_tv_name));
		}
	}

	@Test
	public void buyNeedsLoginThenOpensAddress() throws Exception {
		openShop();
		row(1, R.id.item_shop_tv_buy).performClick();
		// Without a login, buy shows a reminder popup instead of starting an activity.
		PopupWindow remind = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(remind.isShowing());
		TextView ok = remind.getContentView().findViewById(R.id.layout_remind_tv_btn);
		assertEquals("请先登录", ((TextView) remind.getContentView().findViewById(R.id.layout_remind_tv_remind)).getText());
		// Confirming the reminder closes it and opens LoginActivity.
		ok.performClick();
		assertFalse(remind.isShowing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		// One add raises row 1's quantity from 1 to 2, which the intent must carry.
		clicks(1, R.id.item_shop_iv_amount_add, 1, false);
		row(1, R.id.item_shop_tv_buy).performClick();
		Intent address = shadowOf(main).getNextStartedActivity();
		assertEquals(AddressActivity.class.getName(), address.getComponent().getClassName());
		// The product and its quantity reach AddressActivity as JSON in the "GOOD" extra, with the
		// amount as a string.
		JSONObject good = new JSONObject(address.getStringExtra("GOOD"));
		assertEquals(2, good.getInt("id"));
		assertEquals("魔术扑克牌", good.getString("name"));
		assertEquals(19.8, good.getDouble("price"), 0);
		assertEquals("2", good.getString("Amount"));

		// Rows drawn again after scrolling act on the product and quantity that they show.
		row(9, R.id.item_shop_tv_name);
		assertEquals("3", clicks(3, R.id.item_shop_iv_amount_add, 2, false));
		// Row 8 starts from its own count of 1, not from row 3's 3, and then goes up by 2 and down
		// by 1 to 2.
		assertEquals("3", clicks(8, R.id.item_shop_iv_amount_add, 2, false));
		assertEquals("2", clicks(8, R.id.item_shop_iv_amount_reduce, 1, false));
		row(8, R.id.item_shop_tv_buy).performClick();
		good = new JSONObject(shadowOf(main).getNextStartedActivity().getStringExtra("GOOD"));
		// The intent must name the product at index 8 on the server, the one that row 8 shows.
		JSONObject shown = server.table("products").getJSONObject(8);
		assertEquals(shown.getInt("id"), good.getInt("id"));
		assertEquals(shown.getString("name"), good.getString("name"));
		assertEquals("2", good.getString("Amount"));
		// Row 3 keeps its own quantity after row 8 was changed.
		assertEquals("3", text(3, R.id.item_shop_et_amount));
	}
}
