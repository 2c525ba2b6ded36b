package mellow;

import static mellow.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.time.Duration;

import mellow.cyan.activity.ClassifyActivity;
import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.MainActivity;
import mellow.cyan.activity.PlayActivity;
import mellow.cyan.activity.SearchActivity;
import mellow.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen and its home and channel tabs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private StubServer server;
	private MainActivity main;

	@Before
	public void open() {
		server = TestSupport.startServer();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	private <T extends View> T view(int id) {
		return main.findViewById(id);
	}

	private static int count(GridView grid) {
		return grid.getAdapter() == null ? -1 : grid.getAdapter().getCount();
	}

	private static int pages(ViewPager pager) {
		return pager.getAdapter() == null ? -1 : pager.getAdapter().getCount();
	}

	private static void click(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private String[] nextPlay() {
		waitUntil("PlayActivity", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringArrayExtra("INTENT");
	}

	@Test
	public void homeTabFillsAndPlays() throws Exception {
		ViewPager adverts = view(R.id.fragment_main_vp_advert), free = view(R.id.fragment_main_vp_free);
		GridView vip = view(R.id.fragment_main_gv_vip), hot = view(R.id.fragment_main_gv_hot);
		waitUntil("home lists", () -> pages(adverts) == 3 && pages(free) == 4 && count(vip) == 6 && count(hot) == 5);
		File images = new File(Environment.getExternalStorageDirectory(), "cn.syvemex.qianbian/img");
		for (String name : new String[] {"ad1.png", "ad3.png", "v1.png", "v20.png", "v24.png", "v19.png"}) {
			assertTrue(name, new File(images, name).length() > 0);
		}
		View first = vip.getAdapter().getView(0, null, vip);
		assertEquals("心灵读数术", ((TextView) first.findViewById(R.id.item_vip_tv_title)).getText().toString());
		View top = hot.getAdapter().getView(0, null, hot);
		assertEquals("1、舞台鸽子出现", ((TextView) top.findViewById(R.id.item_hot_tv_title)).getText().toString());

		// The free play button plays the shown page's video for anyone: logged out, as uid 0.
		free.setCurrentItem(2);
		view(R.id.fragment_main_iv_playfree).performClick();
		assertArrayEquals(new String[] {"0", "http://203.0.113.10/video/v13.mp4", "绳索切断复原"}, nextPlay());
		assertTrue(server.requests().contains("/Handler/Ashx_Video.ashx?action=Play&vid=13&uid=0"));

		// Logged out, a hot item asks for login first, and the popup's button opens the login screen.
		click(hot, 1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		TextView button = popup.getContentView().findViewById(R.id.layout_remind_tv_btn);
		assertEquals("请先登录", ((TextView) popup.getContentView().findViewById(R.id.layout_remind_tv_remind)).getText().toString());
		button.performClick();
		assertFalse(popup.isShowing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Logged in as a VIP, a VIP item plays.
		JSONObject user = TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		click(vip, 0);
		assertArrayEquals(new String[] {"0", "http://203.0.113.10/video/v24.mp4", "心灵读数术"}, nextPlay());
		assertTrue(server.requests().contains("/Handler/Ashx_Video.ashx?action=Play&vid=24&uid=" + user.getInt("uid")));
	}

	@Test
	public void menuRefreshAndSearch() {
		TextView title = view(R.id.activity_main_tv_title);
		ViewPager pager = view(R.id.activity_main_pager);
		View search = view(R.id.activity_main_layout_search);
		int[] menus = {R.id.activity_main_layout_menu_channel, R.id.activity_main_layout_menu_shop,
				R.id.activity_main_layout_menu_me, R.id.activity_main_layout_menu_main};
		String[] titles = main.getResources().getStringArray(R.array.maintitles);
		for (int i = 0; i < menus.length; i++) {
			view(menus[i]).performClick();
			int page = (i + 1) % 4;
			assertEquals(page, pager.getCurrentItem());
			assertEquals(titles[page], title.getText().toString());
			assertEquals(page < 2 ? View.VISIBLE : View.GONE, search.getVisibility());
		}

		GridView vip = view(R.id.fragment_main_gv_vip);
		waitUntil("home lists", () -> count(vip) == 6);
		View refresh = view(R.id.activity_main_tv_refresh), spinner = view(R.id.activity_main_iv_refresh);
		refresh.performClick();
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		waitUntil("refresh done", () -> refresh.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, spinner.getVisibility());
		assertEquals(2, server.requests().stream().filter(r -> r.endsWith("action=homePage")).count());

		search.performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void channelTabFillsAfterItsDelay() {
		view(R.id.activity_main_layout_menu_channel).performClick();
		GridView[] grids = {view(R.id.fragment_channel_gv_a), view(R.id.fragment_channel_gv_b), view(R.id.fragment_channel_gv_c)};
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(server.requests().stream().anyMatch(r -> r.endsWith("action=Channel")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil("channel grids", () -> count(grids[0]) == 6 && count(grids[1]) == 6 && count(grids[2]) == 5);
		String[] hottest = {"硬币消失入门", "绳索切断复原", "舞台鸽子出现"};
		int[] more = {R.id.fragment_channel_layout_a_more, R.id.fragment_channel_layout_b_more, R.id.fragment_channel_layout_c_more};
		for (int level = 1; level <= 3; level++) {
			View item = grids[level - 1].getAdapter().getView(0, null, grids[level - 1]);
			assertEquals(hottest[level - 1], ((TextView) item.findViewById(R.id.item_vip_tv_title)).getText().toString());
			view(more[level - 1]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(ClassifyActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(level, intent.getIntExtra("LEVEL", 0));
		}
	}
}
