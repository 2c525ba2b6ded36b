/*
 * Robolectric test of AddressActivity against a StubServer that is started and stopped around each
 * test. The test logs in a VIP user and opens the activity with a product whose Amount is 3 as the
 * "GOOD" extra. It walks the province, city and area spinners and checks each refusal toast the
 * confirm button gives while a field is missing or wrong. It then places the order and follows the
 * popup's button on to PayActivity. pick and refusal idle the main looper after each action so the
 * activity's posted work has run before anything is asserted.
 */
package mellow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.activity.AddressActivity;
import mellow.cyan.activity.PayActivity;
import mellow.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AddressActivity: the pickers, the checks before an order, the order and the way on to paying. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {
	private StubServer server;
	private AddressActivity activity;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Selects the item whose text equals name, then idles so the selection listeners refill the
	 * dependent spinners. The closing assert fails if no item has that name.
	 */
	private void pick(int spinner, String name) {
		Spinner picker = activity.findViewById(spinner);
		for (int i = 0; i < picker.getCount(); i++) {
			if (name.equals(picker.getItemAtPosition(i))) {
				picker.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(name, picker.getSelectedItem());
	}

	/**
	 * Sets the mobile field, taps confirm and returns the latest toast, which is the message of
	 * the first check that failed.
	 */
	private String refusal(String mobile) {
		((EditText) activity.findViewById(R.id.activity_address_et_mobile)).setText(mobile);
		activity.findViewById(R.id.activity_address_tv_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private boolean paymentSent() {
		// True once any request to the server carried the Payment action, meaning an order was
		// actually placed.
		return server.requests().stream().anyMatch(r -> r.contains("action=Payment"));
	}

	@Test
	public void pickersChecksOrderAndPay() throws Exception {
		TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		// Takes the table's second product and sets its Amount as the string "3".
		JSONObject good = server.table("products").getJSONObject(1).put("Amount", "3");
		activity = Robolectric.buildActivity(AddressActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				AddressActivity.class).putExtra("GOOD", good.toString())).setup().get();
		Spinner city = activity.findViewById(R.id.activity_address_sp_city);
		Spinner area = activity.findViewById(R.id.activity_address_sp_area);
		assertEquals(TestSupport.VIP_MOBILE, ((EditText) activity.findViewById(R.id.activity_address_et_mobile)).getText().toString());
		// With nothing picked, the province check comes first even when the mobile is valid.
		assertEquals("请选择省份", refusal(TestSupport.VIP_MOBILE));

		pick(R.id.activity_address_sp_province, "河北");
		// Picking a province loads its 11 cities with the first one selected, plus that city's 23
		// areas.
		assertEquals(11, city.getCount());
		assertEquals("石家庄", city.getSelectedItem());
		assertEquals(23, area.getCount());
		pick(R.id.activity_address_sp_city, "唐山");
		assertEquals(15, area.getCount());
		// Going back to the placeholder province resets city and area to the placeholder as well,
		// and the province refusal returns.
		pick(R.id.activity_address_sp_province, "请选择");
		assertEquals("请选择", city.getSelectedItem());
		assertEquals("请选择", area.getSelectedItem());
		assertEquals("请选择省份", refusal(TestSupport.VIP_MOBILE));
		pick(R.id.activity_address_sp_province, "河北");
		// Tapping the area row after picking again leaves the city and area lists as they were.
		activity.findViewById(R.id.activity_address_layout_area).performClick();
		assertEquals(11, city.getCount());
		assertEquals(23, area.getCount());
		pick(R.id.activity_address_sp_city, "唐山");
		pick(R.id.activity_address_sp_area, "路北区");
		assertEquals("请填写您的详细地址", refusal(TestSupport.VIP_MOBILE));
		((EditText) activity.findViewById(R.id.activity_address_et_address)).setText("新华道1号");
		// The mobile checks run in this order: empty, then too short (ten digits here), then a
		// wrong number (here one starting with 2).
		assertEquals("请填写您的手机号码", refusal(""));
		assertEquals("请填写完整的手机号码", refusal("1380000000"));
		assertEquals("请填写正确的手机号码", refusal("23800000009"));
		// None of the refused attempts reached the server.
		assertFalse(paymentSent());

		// A valid mobile sends the order and shows a popup. Its button text changes only after the
		// server replies, so the test waits for that change.
		refusal("13900000009");
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView button = popup.getContentView().findViewById(R.id.layout_remind_tv_btn);
		TestSupport.waitUntil("the order", () -> button.getText().toString().equals("去付款"));
		// 3 × the product's price, rounded to cents, gives the 59.4 shown here; the same figure
		// goes out as the order's price parameter.
		assertEquals("订单总额:￥59.4", ((TextView) popup.getContentView().findViewById(R.id.layout_remind_tv_remind)).getText());
		JSONObject order = server.orders(TestSupport.VIP_MOBILE).getJSONObject(0);
		assertEquals(1, order.getInt("type"));
		assertEquals(2, order.getInt("pid"));
		assertEquals(3, order.getInt("num"));
		// The stored address joins province, city, area and street with their suffixes and adds
		// the phone from the mobile field.
		assertEquals("河北省唐山市路北区新华道1号(电话:13900000009)", order.getString("address"));
		assertTrue(server.requests().stream().anyMatch(r -> r.contains("OrderType=1") && r.contains("&price=59.4&")));

		button.performClick();
		// The popup button starts PayActivity with the server's order number as orderID, finishes
		// this activity and closes the popup.
		Intent pay = shadowOf(activity).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(order.getString("OrderNo"), new JSONObject(pay.getStringExtra("GOOD")).getString("orderID"));
		assertTrue(activity.isFinishing());
		assertFalse(popup.isShowing());
	}
}
