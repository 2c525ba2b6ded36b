/*
 * ScrollView whose touch interception can be switched off, so that drags reach child views while
 * paging by scroll is disabled.
 */
package mellow.cyan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class PagerView extends ScrollView {
	/**
	 * Starts false, so a new view intercepts nothing until setScrollEnabled(true) is called.
	 */
	private boolean isCanScroll;

	public PagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PagerView(Context context) {
		super(context);
	}

	public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only interception is gated. onTouchEvent is not overridden, so touches that reach the
		// ScrollView itself are still handled by it.
		return isCanScroll ? super.onInterceptTouchEvent(ev) : false;
	}

	/**
	 * 设置ScrollView不滑动<br>
	 * isCanScroll: true表示可以滑动;false表示不可以滑动
	 * */
	public void setScrollEnabled(boolean isScrollEnable) {
		isCanScroll = isScrollEnable;
	}

}
