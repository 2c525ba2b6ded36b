/*
 * Robolectric tests of the "Me" tab's messages and about rows, each run against a StubServer that
 * TestSupport starts before the test and that is stopped after it. The messages test logs in and
 * waits for the unread badge on the main screen. It then opens MsgActivity through the Me row and
 * checks ten rows, then all twelve after "load more", then the read mark after a click, then rows
 * rebound out of order. assertRows is the shared checker: it idles a frame and compares each
 * laid-out row with one JSON message.
 */
package mellow;

import static mellow.OrderTest.fromMe;
import static mellow.OrderTest.text;
import static mellow.TestSupport.VIP_MOBILE;
import static mellow.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import mellow.cyan.activity.MainActivity;
import mellow.cyan.activity.MsgActivity;
import mellow.cyan.activity.WebActivity;
import mellow.stub.StubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MeFragment's messages and about page. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest {
	/**
	 * Assigned in start before every test and stopped in stop after it, so no test uses another
	 * test's server.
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

	/** The list shows these messages in order, with a mark on each unread one. */
	private static void assertRows(ListView list, JSONArray messages) {
		// Without this idle the list may not have laid out its children yet, and getChildCount
		// would not match the adapter.
		OrderTest.frame();
		// Every message must have a visible row, so this only works while all rows fit in the
		// list's height.
		assertEquals(messages.length(), list.getChildCount());
		for (int i = 0; i < messages.length(); i++) {
			View row = list.getChildAt(i);
			assertEquals("来自千变的通知", text(row, R.id.item_msg_tv_title));
			assertEquals(messages.optJSONObject(i).optString("content"), text(row, R.id.item_msg_tv_content));
			assertEquals(messages.optJSONObject(i).optString("addtime"), text(row, R.id.item_msg_tv_date));
			// Only a status of exactly "1" counts as unread; any other value, and a missing one
			// (optString gives ""), expects the mark hidden.
			boolean unread = messages.optJSONObject(i).optString("status").equals("1");
			// The row index is the failure message, so a failing mark names its row.
			assertEquals(i + "", unread ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.item_msg_iv_remind).getVisibility());
		}
	}

	@Test
	public void messagesShowUnreadMarksAndLoadTheNextPage() throws Exception {
		TestSupport.storeLogin(server, VIP_MOBILE, TestSupport.VIP_PASSWORD);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		View amount = main.get().findViewById(R.id.fragment_me_tv_msgamount);
		// The count arrives from the server asynchronously, so the test polls instead of asserting
		// at once.
		waitUntil("the unread count", () -> amount.getVisibility() == View.VISIBLE);
		assertEquals("5", ((TextView) amount).getText().toString());
		Intent intent = fromMe(main, R.id.fragment_me_layout_msg);
		// Opening the messages row hides the badge at once, before MsgActivity even starts.
		assertEquals(View.GONE, amount.getVisibility());
		assertEquals(MsgActivity.class.getName(), intent.getComponent().getClassName());

		MsgActivity activity = Robolectric.buildActivity(MsgActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.activity_msg_lv_msg);
		waitUntil("the first page", () -> list.getAdapter() != null);
		JSONArray all = server.messages(VIP_MOBILE);
		// Twelve messages on a page size of ten leave two for the second page, which is what "load
		// more" is checked against.
		assertEquals(12, all.length());
		JSONArray first = new JSONArray();
		for (int i = 0; i < 10; i++) {
			first.put(all.get(i));
		}
		assertRows(list, first);

		View more = activity.findViewById(R.id.activity_msg_tv_loadmore);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitUntil("the second page", () -> list.getAdapter().getCount() == 12);
		assertRows(list, all);
		// After the last page there is nothing more to load, so the button is gone.
		assertEquals(View.GONE, more.getVisibility());

		// Clicking the first row clears only its own mark; the second row's mark is still asserted
		// visible.
		list.getChildAt(0).performClick();
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.item_msg_iv_remind).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.item_msg_iv_remind).getVisibility());

		// Rows drawn again for other messages, as when scrolled, show those messages' marks.
		JSONArray reversed = new JSONArray();
		for (int i = 0; i < 12; i++) {
			// Each existing row view is handed back as the convertView for a different position,
			// as a scrolling list would recycle it. For i = 0 the view at child 11 is rebound to
			// message 0, so child j ends up showing message 11 - j, which is the order that
			// reversed holds.
			list.getAdapter().getView(i, list.getChildAt(11 - i), list);
			reversed.put(all.get(11 - i));
		}
		assertRows(list, reversed);

		// Back on the message list is consumed (returns true) and finishes the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutLoadsThePageWithItsTitle() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = fromMe(main, R.id.fragment_me_layout_aboutus);
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

		WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		assertEquals("关于我们", text(activity.getWindow().getDecorView(), R.id.activity_us_tv_title));
		WebView web = (WebView) activity.findViewById(R.id.activity_us_wb);
		// The shadow WebView records the last URL given to loadUrl, so this checks which page the
		// about screen requested.
		assertEquals("http://203.0.113.10/Handler/about.htm", shadowOf(web).getLastLoadedUrl());
		// The back image alone finishes the activity; no key event is needed.
		activity.findViewById(R.id.activity_us_iv_back).performClick();
		assertTrue(activity.isFinishing());
	}
}
