/*
 * Builds the main tabbed screen: a four-page pager (home, channel, shop, me) driven by a bottom
 * menu, with a title bar whose text, search entry and refresh control follow the selected page.
 * All sizes come from the screen height, read once in initWidget before any view is sized. Menu
 * taps, page callbacks and the "Pager" intent extra all switch pages through the same onClick
 * path, so highlight, title and search visibility stay in step. The home page's runnable is
 * switched on only while page 0 is shown and the screen is resumed. On destroy the stored "User"
 * record is marked as not logged in.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.adapter.FragmentAdapter;
import mellow.cyan.data.QueryData;
import mellow.cyan.interfas.RefreshData;
import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;
import mellow.cyan.tools.VideoTools;
import mellow.cyan.widget.FixedPager;
import mellow.fragment.main.ChannelFragment;
import mellow.fragment.main.MainFragment;
import mellow.fragment.main.MeFragment;
import mellow.fragment.main.ShopFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主功能界面
 * 
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
	
	private RelativeLayout layoutTitle;
	private TextView tvRemind;
	private TextView tvButton;
	private View vWindow;
	private PopupWindow window;
	private LinearLayout layoutSearch;
	private TextView tvTitle, tvRefresh;
	private ImageView ivRefresh;
	private FixedPager fixedPager;
	private MainFragment	fgMain;
	private ChannelFragment	fgChannel;
	private ShopFragment	fgShop;
	private MeFragment fgMe;
	/**
	 * Menu tab currently highlighted; starts as the home tab so the first switch can reset its
	 * background.
	 */
	private View vLastSelect;
	/**
	 * Page titles from the maintitles array, indexed the same as the pager pages 0 to 3.
	 */
	private String[] titles;
	/**
	 * Usable screen height in pixels without the status bar; every height and text size on this
	 * screen is a fraction of it.
	 */
	private int disPlayHeight;
	
	/**
	 * Passed to whichever page is refreshed; when the page calls state(), the spinning icon is
	 * stopped and hidden and the refresh text shows again, undoing what the refresh click set up.
	 */
	private RefreshData refreshData = new RefreshData() {
		@Override
		public void state() {
			tvRefresh.setVisibility(View.VISIBLE);
			ivRefresh.setVisibility(View.GONE);
			ivRefresh.clearAnimation();
		}
	};
	
	private final String TAG = this.getClass().getSimpleName();
	private final Context context=MainActivity.this;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew below with this screen's context and callbacks, so the saved ones
		// are not restored (their classes have no empty constructor to restore them with).
		super.onCreate(null);
		LogSwitch.v(TAG, "onCreate",null);
		
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		
		setContentView(R.layout.activity_main);
		
		initWidget();
		initData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume(){
		LogSwitch.v(TAG, "onResume",null);
		super.onResume();
		// Page 0 may be showing when the screen comes back, so its runnable is restarted only
		// then; onPageSelected keeps the same rule while the screen is visible.
		if(fixedPager.getCurrentItem() == 0)
			fgMain.setRunnableState(true);
		else
			fgMain.setRunnableState(false);
	}
	
	@Override
	protected void onPause(){
		LogSwitch.v(TAG, "onPause",null);
		super.onPause();
		// Always stopped on pause whatever page is shown, so the home page never runs in the
		// background.
		fgMain.setRunnableState(false);
	}
	
	@Override
	protected void onDestroy(){
		LogSwitch.v(TAG, "onDestroy",null);
		super.onDestroy();
		
		// Reads the stored user JSON, sets isLogined to false and writes it back; with no stored
		// user nothing changes, and a malformed record is only logged.
		String data = new QueryData(context).select("User");
		if(data!=null){
			try {
				JSONObject object = new JSONObject(data);
				object.put("isLogined", false);
				new QueryData(context).update("User", object.toString());
			} catch (JSONException exception) {
				LogSwitch.e(TAG, "onDestroy", exception);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back sends the whole task to the background instead of finishing, so this screen and
			// its pages stay alive.
			this.moveTaskToBack(true);
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// Only the menu tabs are RelativeLayouts without a tag, so a tab click moves the
		// highlight: the old tab gets the normal color, the new one the selected color.
		if(v instanceof RelativeLayout){
			if(v.getTag()==null){
				if(vLastSelect!=null)
					vLastSelect.setBackgroundResource(R.color.button_comm_0);
				
				vLastSelect=v;
				vLastSelect.setBackgroundResource(R.color.button_comm_1);
			}
		}
		
		Intent intent=null;
		switch (v.getId()) {
		case R.id.activity_main_layout_search:
			intent = new Intent(context,SearchActivity.class);
			startActivity(intent);
			break;
		
		case R.id.activity_main_tv_refresh:
			// Swaps the refresh text for a rotating icon until refreshData.state() is called back
			// by the refreshed page.
			tvRefresh.setVisibility(View.GONE);
			ivRefresh.setVisibility(View.VISIBLE);
			ivRefresh.startAnimation(new VideoTools().getRotateAnim(context));
			// Refreshes only the page now showing, chosen by the pager index.
			if(fixedPager.getCurrentItem()	==	0)
				fgMain.refreshPage(refreshData);
			else if(fixedPager.getCurrentItem()	==	1)
				fgChannel.refreshPage(refreshData);
			else if(fixedPager.getCurrentItem()	==	2)
				fgShop.refreshPage(refreshData);
			else if(fixedPager.getCurrentItem()	==	3)
				fgMe.refreshPage(refreshData);
			break;
			
		case R.id.activity_main_layout_menu_main:
			fixedPager.setCurrentItem(0);
			tvTitle.setText(titles[0]);
			// Search is shown for home and channel and hidden for shop and me.
			layoutSearch.setVisibility(View.VISIBLE);
			break;
			
		case R.id.activity_main_layout_menu_channel:
			fixedPager.setCurrentItem(1);
			tvTitle.setText(titles[1]);
			layoutSearch.setVisibility(View.VISIBLE);
			break;

		case R.id.activity_main_layout_menu_shop:
			fixedPager.setCurrentItem(2);
			tvTitle.setText(titles[2]);
			layoutSearch.setVisibility(View.GONE);
			break;
			
		case R.id.activity_main_layout_menu_me:
			fixedPager.setCurrentItem(3);
			tvTitle.setText(titles[3]);
			layoutSearch.setVisibility(View.GONE);
			break;
			
		default:
			break;
		}
	}
	
	private void initWidget(){
		// Index 1 of the returned pair is the height; for a 1800 px height the title bar is 120
		// px, its title text 60 px and smaller texts 40 px.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_main_layout_title);
		LayoutParams params = (LayoutParams) layoutTitle.getLayoutParams();
		params.height = disPlayHeight/15;
		layoutTitle.setLayoutParams(params);
		
		tvRefresh = (TextView)findViewById(R.id.activity_main_tv_refresh);
		tvRefresh.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/3);
		tvRefresh.setOnClickListener(this);
		
		ivRefresh = (ImageView)findViewById(R.id.activity_main_iv_refresh);
		
		tvTitle = (TextView) findViewById(R.id.activity_main_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/2);
		
		TextView tvSearch = (TextView) findViewById(R.id.activity_main_tv_search);
		tvSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/3);
		
		layoutSearch = (LinearLayout) findViewById(R.id.activity_main_layout_search);
		layoutSearch.setOnClickListener(this);
		layoutSearch.setTag("search");
		
		// The reminder popup is inflated and sized here with its close icon hidden and a fixed
		// "updating, please wait" message.
		LinearLayout layout = new LinearLayout(context);
		vWindow = LayoutInflater.from(context).inflate(R.layout.layout_remind, layout, false);
		window = new PopupWindow(context);
		window.setWidth(LayoutParams.MATCH_PARENT);
		window.setHeight(LayoutParams.MATCH_PARENT);
		window.setContentView(vWindow);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.color.black_trans);
		window.setBackgroundDrawable(new BitmapDrawable(getResources(),bm));
		window.setOutsideTouchable(false);
		ImageView close = (ImageView)vWindow.findViewById(R.id.layout_remind_iv_close);
		close.setVisibility(View.GONE);
		tvRemind = (TextView)vWindow.findViewById(R.id.layout_remind_tv_remind);
		tvRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/2);
		tvRemind.setText("正在更新数据");
		tvButton = (TextView)vWindow.findViewById(R.id.layout_remind_tv_btn);
		tvButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/3);
		tvButton.setText("请稍后");
		
		LinearLayout layoutMenu = (LinearLayout) findViewById(R.id.activity_main_layout_menu);
		params = (LayoutParams) layoutMenu.getLayoutParams();
		params.height = disPlayHeight/12;
		layoutMenu.setLayoutParams(params);
		
		// Integer steps for a 1800 px height: menu 150 px, 150/3 = 50, 50*2 = 100, 100/2 = 50 px
		// text.
		int textSize = disPlayHeight/12/3*2/2;
		TextView tvMain = (TextView) findViewById(R.id.activity_main_tv_menu_main);
		tvMain.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		TextView tvChannel = (TextView) findViewById(R.id.activity_main_tv_menu_channel);
		tvChannel.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		TextView tvShop = (TextView) findViewById(R.id.activity_main_tv_menu_shop);
		tvShop.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		TextView tvMe = (TextView) findViewById(R.id.activity_main_tv_menu_me);
		tvMe.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
		
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.activity_main_layout_menu_main);
		layoutMain.setBackgroundResource(R.color.button_comm_1);
		layoutMain.setOnClickListener(this);
		// The home tab starts highlighted to match page 0, which the pager shows first.
		vLastSelect = layoutMain;
		
		final RelativeLayout layoutChannel = (RelativeLayout) findViewById(R.id.activity_main_layout_menu_channel);
		layoutChannel.setOnClickListener(this);
		
		findViewById(R.id.activity_main_layout_menu_shop).setOnClickListener(this);
		
		final RelativeLayout layoutMe = (RelativeLayout) findViewById(R.id.activity_main_layout_menu_me);
		layoutMe.setOnClickListener(this);
		
		// 加载ViewPager
		fixedPager = (FixedPager)findViewById(R.id.activity_main_pager);
		List<Fragment> listFragments = new ArrayList<Fragment>();
		//加载主页页面
		fgMain = new MainFragment(context, new SelectIndex() {
			@Override
			public void result(int index) {
				if(index	==	1)
					layoutChannel.performClick();
				else if(index	==	3)
					layoutMe.performClick();
			}
		});
		listFragments.add(fgMain);
		//加载频道页面
		fgChannel = new ChannelFragment(context, new SelectIndex() {
			@Override
			public void result(int index) {
				if(index	==	3)
					layoutMe.performClick();
			}
		});
		listFragments.add(fgChannel);
		//加载商城页面
		fgShop = new ShopFragment(context);
		listFragments.add(fgShop);
		//加载个人页面
		fgMe = new MeFragment(context, new RefreshData() {
			@Override
			public void state() {
			}
		});
		listFragments.add(fgMe);
		
		// Keeps all four pages alive at once, so switching tabs never rebuilds a page.
		fixedPager.setOffscreenPageLimit(listFragments.size());
		fixedPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), listFragments));
		// Scrolling to or away from page 0 starts or stops the home page's runnable.
		fixedPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				if(index	==	0)
					fgMain.setRunnableState(true);
				else
					fgMain.setRunnableState(false);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}
	
	private void initData(){
		// Titles must be loaded before the click below, since onClick reads titles[index].
		titles = getResources().getStringArray(R.array.maintitles);
		// An optional "Pager" extra picks the starting page by clicking that menu child; -1
		// (absent) leaves the home page shown.
		int index = getIntent().getIntExtra("Pager", -1);
		if(index	!=	-1)
			((LinearLayout) findViewById(R.id.activity_main_layout_menu)).getChildAt(index).performClick();
	}

}
