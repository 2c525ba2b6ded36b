/*
 * Robolectric tests of the main screen, home and channel tabs, level list, search and player, run
 * against a StubServer started afresh for each test. Server replies arrive asynchronously, so
 * tests poll with TestSupport.waitUntil for list sizes, popups or started activities, and they
 * idle the main looper to run posted work and timers. The helpers build item views through the
 * adapters and fire item clicks, which lets the tests read and tap list items without a real
 * layout. Login state comes from TestSupport.storeLogin, and the server's request log shows what
 * was asked for and by which uid.
 */
package mellow;

import static mellow.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mellow.cyan.activity.ClassifyActivity;
import mellow.cyan.activity.LoginActivity;
import mellow.cyan.activity.MainActivity;
import mellow.cyan.activity.PlayActivity;
import mellow.cyan.activity.SearchActivity;
import mellow.cyan.adapter.AdvertAdapter;
import mellow.cyan.adapter.ClassifyAdapter;
import mellow.cyan.adapter.FreeAdapter;
import mellow.cyan.adapter.GridAdapter;
import mellow.cyan.adapter.LevelAdapter;
import mellow.cyan.adapter.SimpleAdapter;
import mellow.cyan.tools.VideoTools;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Browsing against the stand-in server: main screen, home and channel tabs, level list, search, player. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Path prefix of a play request; the video id and "&uid=" with the player's id follow it in
	 * the request log.
	 */
	private static final String PLAY = "/Handler/Ashx_Video.ashx?action=Play&vid=";
	private final Context context = RuntimeEnvironment.getApplication();
	private StubServer server;

	@Before
	public void start() {
		server = TestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * An Integer is put as an int extra, any other non-null value is cast to String[], and null
	 * adds no extra. setup runs the activity through create, start and resume.
	 */
	private <T extends Activity> T open(Class<T> type, String key, Object value) {
		Intent intent = new Intent(context, type);
		if (value instanceof Integer) {
			intent.putExtra(key, (Integer) value);
		} else if (value != null) {
			intent.putExtra(key, (String[]) value);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Returns -1 while no adapter is set, so a wait for a given count cannot pass on a list that
	 * has not loaded yet.
	 */
	private static int count(AbsListView list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static int pages(ViewPager pager) {
		return pager.getAdapter() == null ? -1 : pager.getAdapter().getCount();
	}

	private static CharSequence text(AbsListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText();
	}

	private static void click(AbsListView list, int position) {
		// Builds the row through the adapter and passes position as both position and id, which
		// fires the item click listener without laying the list out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Pops the next started activity and appends its LEVEL extra when present; for example,
		// level 1 gives ClassifyActivity's class name followed by "1".
		return intent.getComponent().getClassName() + (intent.hasExtra("LEVEL") ? intent.getIntExtra("LEVEL", 0) : "");
	}

	private static String[] nextPlay(Activity activity) {
		// A play starts only after the server answers, so the test waits for a started activity
		// before popping it.
		waitUntil("PlayActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringArrayExtra("INTENT");
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String remind() {
		// Returns null once the popup is dismissed, so a closed popup and an absent message read
		// alike.
		return popup().isShowing() ? ((TextView) popup().getContentView().findViewById(R.id.layout_remind_tv_remind)).getText().toString() : null;
	}

	/** The one highlighted stretch of a search result's name. */
	private static String highlighted(AbsListView list, int position) {
		Spanned name = (Spanned) text(list, position, R.id.item_search_tv_title);
		ForegroundColorSpan[] spans = name.getSpans(0, name.length(), ForegroundColorSpan.class);
		// Exactly one coloured stretch is expected in each result name.
		assertEquals(1, spans.length);
		return name.subSequence(name.getSpanStart(spans[0]), name.getSpanEnd(spans[0])).toString();
	}

	private static void search(Activity activity, String word) {
		((EditText) activity.findViewById(R.id.activity_search_et_search)).setText(word);
		activity.findViewById(R.id.activity_search_tv_search).performClick();
	}

	@Test
	public void homeTabFillsAndPlays() throws Exception {
		MainActivity main = open(MainActivity.class, null, null);
		ViewPager adverts = main.findViewById(R.id.fragment_main_vp_advert), free = main.findViewById(R.id.fragment_main_vp_free);
		AbsListView vip = main.findViewById(R.id.fragment_main_gv_vip), hot = main.findViewById(R.id.fragment_main_gv_hot);
		// Home loads 3 advert pages, 4 free pages, 6 VIP items and 5 hot items.
		waitUntil("home lists", () -> pages(adverts) == 3 && pages(free) == 4 && count(vip) == 6 && count(hot) == 5);
		// Each shown picture must have been downloaded to a non-empty file under the package's img
		// folder in external storage.
		for (String name : new String[] {"ad1.png", "ad3.png", "v1.png", "v20.png", "v24.png", "v19.png"}) {
			assertTrue(name, new File(Environment.getExternalStorageDirectory(), "cn.syvemex.qianbian/img/" + name).length() > 0);
		}
		assertEquals("1、舞台鸽子出现", text(hot, 0, R.id.item_hot_tv_title).toString());
		// A 64×36 picture for a 16×16 place is sampled down by 4 once.
		File ad = new File(Environment.getExternalStorageDirectory(), "cn.syvemex.qianbian/img/ad1.png");
		assertEquals(16, new VideoTools().compressBitmap(ad.getPath(), new int[] {16, 16}, 50).getWidth());

		// The free play button plays the shown page's video for anyone: logged out, as uid 0.
		free.setCurrentItem(2);
		main.findViewById(R.id.fragment_main_iv_playfree).performClick();
		assertArrayEquals(new String[] {"0", "http://203.0.113.10/video/v13.mp4", "绳索切断复原"}, nextPlay(main));
		// The play request records uid 0 for the logged-out viewer.
		assertTrue(server.requests().contains(PLAY + "13&uid=0"));

		// A logged-out tap on a hot item brings up a login popup; its button closes the popup and
		// opens LoginActivity.
		click(hot, 1);
		assertEquals("请先登录", remind());
		popup().getContentView().findViewById(R.id.layout_remind_tv_btn).performClick();
		assertNull(remind());
		assertEquals(LoginActivity.class.getName(), next(main));

		// Once a VIP login is stored, a VIP item plays straight away and the request carries uid
		// 1.
		TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		click(vip, 0);
		assertArrayEquals(new String[] {"0", "http://203.0.113.10/video/v24.mp4", "心灵读数术"}, nextPlay(main));
		assertTrue(server.requests().contains(PLAY + "24&uid=1"));

		// An entry without a picture address, then storage gone: the pagers and grids still build and draw.
		JSONArray videos = server.table("videos"), banners = server.table("adverts");
		videos.getJSONObject(0).remove("imgeurl");
		banners.getJSONObject(0).remove("ImgUrl");
		assertEquals(videos.length(), new FreeAdapter(context, videos).getCount());
		assertEquals(banners.length(), new AdvertAdapter(context, banners).getCount());
		// Each grid adapter is built under both mounted and unmounted storage and must still bind
		// the first title.
		for (String state : new String[] {Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED}) {
			ShadowEnvironment.setExternalStorageState(state);
			for (BaseAdapter grid : new BaseAdapter[] {new GridAdapter(context, videos), new LevelAdapter(context, videos),
					new ClassifyAdapter(context, videos)}) {
				assertEquals("硬币消失入门", OrderTest.text(grid.getView(0, null, vip), R.id.item_vip_tv_title));
			}
		}
	}

	@Test
	public void mainScreenMenuRefreshAndSearch() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		TextView title = main.findViewById(R.id.activity_main_tv_title);
		ViewPager pager = main.findViewById(R.id.activity_main_pager);
		View search = main.findViewById(R.id.activity_main_layout_search);
		int[] menus = {R.id.activity_main_layout_menu_channel, R.id.activity_main_layout_menu_shop,
				R.id.activity_main_layout_menu_me, R.id.activity_main_layout_menu_main};
		// The menus are clicked in the order channel, shop, me, main, so click i lands on page (i
		// + 1) % 4. The search bar shows only on pages 0 and 1.
		for (int i = 0; i < menus.length; i++) {
			main.findViewById(menus[i]).performClick();
			int page = (i + 1) % 4;
			assertEquals(page, pager.getCurrentItem());
			assertEquals(main.getResources().getStringArray(R.array.maintitles)[page], title.getText().toString());
			assertEquals(page < 2 ? View.VISIBLE : View.GONE, search.getVisibility());
		}

		AbsListView vip = main.findViewById(R.id.fragment_main_gv_vip);
		waitUntil("home lists", () -> count(vip) == 6);
		View refresh = main.findViewById(R.id.activity_main_tv_refresh), spinner = main.findViewById(R.id.activity_main_iv_refresh);
		// While a refresh runs, the refresh text is swapped for the spinner.
		refresh.performClick();
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// The user leaves before the refreshed pagers come; closed, they turn no more.
		ViewPager adverts = main.findViewById(R.id.fragment_main_vp_advert), free = main.findViewById(R.id.fragment_main_vp_free);
		// Keeps the current adapters so the wait can tell when the refresh has installed new ones.
		Object[] shown = {adverts.getAdapter(), free.getAdapter()};
		controller.pause();
		waitUntil("refresh done", () -> refresh.getVisibility() == View.VISIBLE && adverts.getAdapter() != shown[0] && free.getAdapter() != shown[1]);
		assertEquals(View.GONE, spinner.getVisibility());
		// Two homePage requests: the first load and the refresh.
		assertEquals(2, server.requests().stream().filter(r -> r.endsWith("action=homePage")).count());

		search.performClick();
		assertEquals(SearchActivity.class.getName(), next(main));
		controller.stop().destroy();
		int[] items = {adverts.getCurrentItem(), free.getCurrentItem()};
		// Twenty seconds of timers after destroy must leave both pagers on the same page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertArrayEquals(items, new int[] {adverts.getCurrentItem(), free.getCurrentItem()});

		// Opened on a given page, and turned (made anew), the screen shows that page's title and no search bar.
		MainActivity me = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).putExtra("Pager", 3)).setup().recreate().get();
		assertEquals(3, ((ViewPager) me.findViewById(R.id.activity_main_pager)).getCurrentItem());
		assertEquals(me.getResources().getStringArray(R.array.maintitles)[3], ((TextView) me.findViewById(R.id.activity_main_tv_title)).getText().toString());
		assertEquals(View.GONE, me.findViewById(R.id.activity_main_layout_search).getVisibility());
	}

	@Test
	public void channelTabFillsAfterItsDelay() throws Exception {
		MainActivity main = open(MainActivity.class, null, null);
		main.findViewById(R.id.activity_main_layout_menu_channel).performClick();
		// No Channel request after 4 seconds, yet the grids fill after one more, so the tab's
		// delay lies between 4 and 5 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Thread.sleep(500); // time for a request, had one been sent
		assertFalse(server.requests().stream().anyMatch(r -> r.endsWith("action=Channel")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int[] grids = {R.id.fragment_channel_gv_a, R.id.fragment_channel_gv_b, R.id.fragment_channel_gv_c};
		int[] more = {R.id.fragment_channel_layout_a_more, R.id.fragment_channel_layout_b_more, R.id.fragment_channel_layout_c_more};
		String[] hottest = {"硬币消失入门", "绳索切断复原", "舞台鸽子出现"};
		int[] sizes = {6, 6, 5};
		// For each level: the grid size, the hottest title first, and a "more" row that opens
		// ClassifyActivity with that LEVEL.
		for (int level = 1; level <= 3; level++) {
			AbsListView grid = main.findViewById(grids[level - 1]);
			int size = sizes[level - 1];
			waitUntil("level " + level, () -> count(grid) == size);
			assertEquals(hottest[level - 1], text(grid, 0, R.id.item_vip_tv_title).toString());
			main.findViewById(more[level - 1]).performClick();
			assertEquals(ClassifyActivity.class.getName() + level, next(main));
		}
	}

	@Test
	public void levelListPagesFiltersAndPlays() throws Exception {
		ClassifyActivity classify = open(ClassifyActivity.class, "LEVEL", 1);
		AbsListView labels = classify.findViewById(R.id.activity_classify_gv_label);
		AbsListView videos = classify.findViewById(R.id.activity_classify_gv_video);
		TextView more = classify.findViewById(R.id.activity_classify_tv_video);
		assertEquals("初级视频", ((TextView) classify.findViewById(R.id.activity_classify_tv_title)).getText().toString());
		// Level 1's first page has 2 labels and 10 videos, and "more" is shown because more videos
		// remain.
		waitUntil("first page", () -> count(labels) == 2 && count(videos) == 10 && more.getVisibility() == View.VISIBLE);
		assertEquals("扑克", text(labels, 1, R.id.item_label_tv_label).toString());

		// The second page appends to the first for 12 in all, keeps the first item in place and
		// hides "more" since nothing is left.
		more.performClick();
		waitUntil("second page", () -> count(videos) == 12);
		assertEquals("硬币消失入门", text(videos, 0, R.id.item_vip_tv_title).toString());
		assertEquals("扑克牌变色", text(videos, 11, R.id.item_vip_tv_title).toString());
		assertEquals(View.GONE, more.getVisibility());

		// Tapping a label replaces the list with that label's 6 videos, each with pid 102.
		click(labels, 1);
		waitUntil("label's videos", () -> count(videos) == 6);
		for (int i = 0; i < 6; i++) {
			assertEquals(102, ((JSONObject) videos.getAdapter().getItem(i)).getInt("pid"));
		}

		click(videos, 0);
		assertEquals("请先登录", remind());
		// A user whose VIP time is over plays on one of the plays left.
		TestSupport.storeLogin(server, TestSupport.USER_MOBILE, TestSupport.USER_PASSWORD);
		click(videos, 0);
		// The first element, "2", matches the playerNum the server holds after this play.
		assertArrayEquals(new String[] {"2", "http://203.0.113.10/video/v7.mp4", "扑克牌基础洗牌"}, nextPlay(classify));
		assertEquals(2, server.user(TestSupport.USER_MOBILE).getInt("playerNum"));
	}

	@Test
	public void searchListsHighlightsClearsAndPlays() throws Exception {
		TestSupport.storeLogin(server, TestSupport.VIP_MOBILE, TestSupport.VIP_PASSWORD);
		SearchActivity search = open(SearchActivity.class, null, null);
		AbsListView list = search.findViewById(R.id.activity_search_lv);
		// The blank word sends nothing, so only one Search request is counted after both searches.
		search(search, "  ");
		search(search, "扑克");
		waitUntil("results", () -> count(list) == 6);
		assertEquals(1, server.requests().stream().filter(r -> r.contains("action=Search")).count());
		for (int i = 0; i < 6; i++) {
			assertEquals("扑克", highlighted(list, i));
		}
		click(list, 0);
		assertArrayEquals(new String[] {"0", "http://203.0.113.10/video/v7.mp4", "扑克牌基础洗牌"}, nextPlay(search));

		// A result without a picture address still shows.
		JSONObject found = new JSONObject().put("Key", "扑克").put("List", new JSONArray().put(new JSONObject().put("vname", "扑克牌")));
		assertEquals("扑克牌", new SimpleAdapter(context, found).getView(0, null, list).<TextView>findViewById(R.id.item_search_tv_title).getText().toString());

		// Clear empties both the result list and the search field.
		search.findViewById(R.id.activity_search_tv_clear).performClick();
		assertEquals(0, count(list));
		assertEquals("", ((EditText) search.findViewById(R.id.activity_search_et_search)).getText().toString());

		// A word with a bracket is plain text, highlighted whole.
		search(search, "(进阶");
		waitUntil("the bracket's result", () -> count(list) == 1);
		assertEquals("(进阶", highlighted(list, 0));
	}

	@Test
	public void playerShowsLengthPausesTurnsAndSetsVolume() {
		String address = "http://203.0.113.10/video/v1.mp4";
		// A duration of 125000 ms is 125 seconds, shown as "02:05".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(address)), new ShadowMediaPlayer.MediaInfo(125000, 0));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Volume 7 is set before the player opens, so the volume bar starts at 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		AtomicReference<MediaPlayer> player = new AtomicReference<>();
		// Captures the MediaPlayer the activity creates so its playing state can be checked.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(mp));
		ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class,
				new Intent(context, PlayActivity.class).putExtra("INTENT", new String[] {"3", address, "硬币消失入门"})).setup();
		PlayActivity play = controller.get();
		TextView end = play.findViewById(R.id.activity_play_tv_endtime), now = play.findViewById(R.id.activity_play_tv_starttime);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("02:05", end.getText().toString());
		assertEquals("硬币消失入门", ((TextView) play.findViewById(R.id.activity_play_tv_name)).getText().toString());
		assertEquals("3", ((TextView) play.findViewById(R.id.activity_play_tv_count)).getText().toString());
		assertTrue(player.get().isPlaying());

		View button = play.findViewById(R.id.activity_play_iv_play);
		// Three seconds of main-looper time move the clock to 00:03. While paused, three more
		// seconds leave it there; after resuming, two seconds bring it to 00:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:03", now.getText().toString());
		button.performClick();
		assertFalse(player.get().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("00:03", now.getText().toString());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:05", now.getText().toString());

		View full = play.findViewById(R.id.activity_play_iv_tofull), titleBar = play.findViewById(R.id.activity_play_layout_title);
		// The full-screen button switches to landscape and hides the title bar, and a second tap
		// switches back.
		full.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		assertEquals(View.GONE, titleBar.getVisibility());
		full.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());
		assertEquals(View.VISIBLE, titleBar.getVisibility());

		SeekBar volume = play.findViewById(R.id.activity_play_sb_volume);
		// The bar's maximum is the stream's maximum and its progress is the current volume. Add
		// raises it by one, and reduce only has to lower it.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(7, volume.getProgress());
		play.findViewById(R.id.activity_play_iv_volume_add).performClick();
		assertEquals(8, volume.getProgress());
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		play.findViewById(R.id.activity_play_iv_volume_reduce).performClick();
		assertTrue(volume.getProgress() < 8);
		assertEquals(volume.getProgress(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Dragging the volume bar sets the volume and leaves the video playing.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(volume).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(volume);
		volume.setProgress(3);
		drag.onStopTrackingTouch(volume);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(player.get().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two more seconds after 00:05 give 00:07.
		assertEquals("00:07", now.getText().toString());

		// Paused (the player with it) and resumed, the clock goes on with the video.
		controller.pause();
		player.get().pause();
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The clock was at 00:07, so two seconds after resuming show 00:09.
		assertEquals("00:09", now.getText().toString());
	}

	/** A video whose length can't be had, at once or while preparing, reports "--:--" and lets its player go. */
	@Test
	public void mediaTimeFailuresShowDashes() {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		String address = "http://203.0.113.10/video/v2.mp4";
		// none.mp4 has no media info registered. The second address does, and its preparation is
		// ended by the injected error below.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), new ShadowMediaPlayer.MediaInfo(125000, -1));
		List<String> times = new ArrayList<>();
		new VideoTools().getMediaTime("http://203.0.113.10/video/none.mp4", times::add);
		new VideoTools().getMediaTime(address, times::add);
		shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(Arrays.asList("--:--", "--:--"), times);
		for (MediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		}
	}

	@Test
	public void refusalsAndFailuresShowAToast() throws Exception {
		// No VIP time and no plays left: a VIP video is refused, a free one plays.
		TestSupport.storeLogin(server, "13800000003", "none123");
		ClassifyActivity classify = open(ClassifyActivity.class, "LEVEL", 1);
		AbsListView videos = classify.findViewById(R.id.activity_classify_gv_video);
		waitUntil("first page", () -> count(videos) == 10);
		// Item 2 is refused with a toast and no activity starts; item 0 still plays, with "0" as
		// its first element.
		click(videos, 2);
		waitUntil("refusal", () -> "您的会员已到期,观看次数已用完,请购买".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(classify).getNextStartedActivity());
		click(videos, 0);
		assertArrayEquals(new String[] {"0", "http://203.0.113.10/video/v1.mp4", "硬币消失入门"}, nextPlay(classify));

		SearchActivity search = open(SearchActivity.class, null, null);
		search(search, "魔法");
		waitUntil("no results", () -> "没有搜索到相关信息".equals(ShadowToast.getTextOfLatestToast()));
		// With the server stopped, one search must toast both failure messages exactly once each,
		// which raises the toast count by exactly 2.
		server.stop();
		int toasts = ShadowToast.shownToastCount();
		search(search, "扑克");
		waitUntil("failure", () -> ShadowToast.showedToast("搜索失败") && ShadowToast.showedToast("连接失败"));
		Thread.sleep(200); // time for a second report, had one been sent
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toasts + 2, ShadowToast.shownToastCount()); // each once
		// A failed search leaves the result list empty.
		assertEquals(0, count((AbsListView) search.findViewById(R.id.activity_search_lv)));
	}
}
