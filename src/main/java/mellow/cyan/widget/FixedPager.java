/*
 * A ViewPager that ignores touch until setScrollEnabled(true) is called. While isCanScroll is
 * false both touch hooks return false, so swipes are neither taken from child views nor used to
 * turn pages, yet setCurrentItem still switches pages from code. The flag starts false.
 */
package mellow.cyan.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 默认不能滑动的ViewPager, 由菜单和按钮切换页面
 */
public class FixedPager extends ViewPager {
	private boolean isCanScroll;

	public FixedPager(Context context) {
		super(context);
	}

	public FixedPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isCanScroll ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanScroll ? super.onTouchEvent(ev) : false;
	}

	/**
	 * isScrollEnable: true表示可以滑动;false表示不可以滑动
	 */
	public void setScrollEnabled(boolean isScrollEnable) {
		isCanScroll = isScrollEnable;
	}
}
