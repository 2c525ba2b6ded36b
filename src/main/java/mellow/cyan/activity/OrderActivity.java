/*
 * Order screen with three pager pages: finished orders (0), a selection page (1) shown first, and
 * unfinished orders (2). The selection page moves the pager to the index it reports; back key and
 * back icon return from either side page to page 1. On a side page a return only happens when that
 * page's getWindowState() is false; the back key is consumed either way. Both side pages are given
 * the title bar layout.
 */
package mellow.cyan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import mellow.cyan.interfas.SelectIndex;
import mellow.cyan.tools.LogSwitch;
import mellow.cyan.tools.Tools;
import mellow.cyan.widget.FixedPager;
import mellow.fragment.order.FinishedFragment;
import mellow.fragment.order.SelectFragment;
import mellow.fragment.order.UnfinishedFragment;

/**
 * 订单页
 * 
 */
public class OrderActivity extends FragmentActivity{
	
	private RelativeLayout layoutTitle;
	private FixedPager fixedPager;
	private TextView tvTitle;
	private int disPlayHeight;
	private FinishedFragment ftFinished;
	private SelectFragment ftSelect;
	private UnfinishedFragment ftUnfinished;
	
	private final String TAG = this.getClass().getSimpleName();
	private final Context context = OrderActivity.this;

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
		
		setContentView(R.layout.activity_order);
		
		initWidget();
	}
	
	@Override
	public void onPause(){
		LogSwitch.v(TAG, "onPause",null);
		super.onPause();
	}
	
	@Override
	public void onResume(){
		LogSwitch.v(TAG, "onResume",null);
		super.onResume();
	}
	
	@Override
	public void onStop(){
		LogSwitch.v(TAG, "onStop",null);
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// On a side page back is always consumed; it only returns to page 1 when that page's
			// getWindowState() is false.
			if(fixedPager.getCurrentItem()	==	0){
				if(!ftFinished.getWindowState())
					fixedPager.setCurrentItem(1);
				return	true;
			}
			else if(fixedPager.getCurrentItem()	==	2){
				if(!ftUnfinished.getWindowState())
					fixedPager.setCurrentItem(1);
				return	true;
			}
		}
		else
			return super.onKeyDown(keyCode, event);
		// Reached only for back on page 1, where default handling closes the screen.
		return super.onKeyDown(keyCode, event);
	}
	
	private void initWidget(){
		int[] px = new Tools().getDisplayPxWithoutStateBar(context);
		disPlayHeight = px[1];
		
		layoutTitle = (RelativeLayout) findViewById(R.id.activity_order_layout_title);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutTitle.getLayoutParams();
		params.height = disPlayHeight/15;
		layoutTitle.setLayoutParams(params);
		
		ImageView ivBack = (ImageView) findViewById(R.id.activity_order_iv_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the back key, except that on page 1 the icon finishes the screen
				// directly.
				if(fixedPager.getCurrentItem()	==	0){
					if(!ftFinished.getWindowState())
						fixedPager.setCurrentItem(1);
				}
				else if(fixedPager.getCurrentItem()	==	2){
					if(!ftUnfinished.getWindowState())
						fixedPager.setCurrentItem(1);
				}
				else
					finish();
			}
		});
		
		tvTitle = (TextView) findViewById(R.id.activity_order_tv_title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,disPlayHeight/15/2);
		
		fixedPager = (FixedPager) findViewById(R.id.activity_order_vp);
		List<Fragment> listFragments = new ArrayList<Fragment>();
		
		ftFinished = new FinishedFragment(context);
		// The finished and unfinished pages both receive the title bar through layoutParent.
		ftFinished.layoutParent = layoutTitle;
		listFragments.add(ftFinished);
		
		ftSelect = new SelectFragment(context, new SelectIndex() {
			@Override
			public void result(int index) {
				// Moves straight to the page index the selection page reports.
				fixedPager.setCurrentItem(index);
			}
		});
		listFragments.add(ftSelect);
		
		ftUnfinished = new UnfinishedFragment(context);
		ftUnfinished.layoutParent = layoutTitle;
		listFragments.add(ftUnfinished);
		
		fixedPager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), listFragments));
		// Opens on the middle selection page; setOffscreenPageLimit then keeps all three pages
		// alive.
		fixedPager.setCurrentItem(1);
		fixedPager.setOffscreenPageLimit(listFragments.size());
	}
}
