/*
 * Hosts three account pages in a pager, with RegistFragment at index 0, LoginFragment at 1 and
 * PwdFragment at 2, and opens on index 1. Each page gets a callback that switches the pager;
 * PwdFragment's callback also hands its JSON result to the LoginFragment instance. The back key
 * and the back icon return to index 1 from any other page and only leave the screen from index 1.
 * Each page change sets the title from the logins string array by page index.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvemex.qianbian.R;

import java.util.ArrayList;
import java.util.List;

import mellow.cyan.adapter.FragmentAdapter;
import mellow.cyan.interfas.SelectContent;
import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedPager;
import mellow.fragment.login.LoginFragment;
import mellow.fragment.login.PwdFragment;
import mellow.fragment.login.RegistFragment;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {
	
	private final String TAG = this.getClass().getSimpleName();
	private final Context context = this;
	private FixedPager fixedPager;
	private int disPlayHeight;
	private String[] titles;
	private TextView tvTitle;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew below with this screen's context and callbacks, so the saved ones
		// are not restored (their classes have no empty constructor to restore them with).
		super.onCreate(null);
		LogSwitch.v(TAG, "onCreate", null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
		setContentView(R.layout.activity_login);
		initWidget();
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

	/**
	 * Back on any page other than index 1 switches to that page and returns true, consuming the
	 * key; on index 1, and for every other key, the default handling decides the result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fixedPager.getCurrentItem() != 1) {
				fixedPager.setCurrentItem(1);
			} else
				isKeyDown = super.onKeyDown(keyCode, event);
		} else
			isKeyDown = super.onKeyDown(keyCode, event);
		return isKeyDown;
	}

	@Override
	public void onPageScrolled(int index, float percent, int px) {
	}

	@Override
	public void onPageSelected(int index) {
		// The titles array needs one entry per page, in pager order, or this index goes out of
		// bounds.
		tvTitle.setText(titles[index]);
	}

	@Override
	public void onPageScrollStateChanged(int index) {
	}

	private void initWidget() {
		// Index 1 is the usable height; the title bar is one fifteenth of it and the title text
		// half of that, for example 128 px and 64 px on a 1920 px height.
		disPlayHeight = new Tools().getDisplayPxWithoutStateBar(context)[1];
		titles = getResources().getStringArray(R.array.logins);
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.activity_login_layout_title);
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutTitle
				.getLayoutParams();
		linearParams.height = disPlayHeight / 15;
		layoutTitle.setLayoutParams(linearParams);

		ImageView ivBack = (ImageView) findViewById(R.id.activity_login_iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fixedPager.getCurrentItem() != 1) {
					fixedPager.setCurrentItem(1);
				} else
					finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.activity_login_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, disPlayHeight / 15 / 2);

		fixedPager = (FixedPager) findViewById(R.id.activity_login_vp);
		List<Fragment> listFragment = new ArrayList<Fragment>();
		RegistFragment ftRegist = new RegistFragment(context,
				new SelectIndex() {
					@Override
					public void result(int index) {
						fixedPager.setCurrentItem(index);
					}
				});
		listFragment.add(ftRegist);

		final LoginFragment ftLogin = new LoginFragment(context,
				new SelectIndex() {
					@Override
					public void result(int index) {
						fixedPager.setCurrentItem(index);
					}
				});
		listFragment.add(ftLogin);

		PwdFragment ftPwd = new PwdFragment(context, new SelectContent() {
			@Override
			public void result(int index, JSONObject result) {
				fixedPager.setCurrentItem(index);
				// initData runs on the login page while another page may still be on screen. The
				// offscreen limit set below keeps all pages attached, and ftLogin is final so this
				// callback can reach it.
				ftLogin.initData(result);
			}
		});
		listFragment.add(ftPwd);

		fixedPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(),
				listFragment));
		// Index 1 is the login page, the start page and the one both back handlers return to.
		fixedPager.setCurrentItem(1);
		// A limit equal to the page count keeps every page retained on either side of the current
		// one, so no page is torn down while switching between the three.
		fixedPager.setOffscreenPageLimit(listFragment.size());
		fixedPager.setOnPageChangeListener(this);
	}
}
