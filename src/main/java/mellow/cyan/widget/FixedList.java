/*
 * ListView that never over-scrolls and measures itself tall enough for every row, so it can be
 * placed inside a scrolling parent and show all items without scrolling on its own.
 */
package mellow.cyan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 改变:
 * 1、设置OverScrollMode(2);<br>
 * 2、绘画时的宽高;<br>
 * */
public class FixedList extends ListView {

	public FixedList(Context context) {
		super(context);
	}

	public FixedList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOverScrollMode(int mode) {
		// The requested mode is ignored. This includes the call made while ListView is being
		// constructed, so OVER_SCROLL_NEVER always wins.
		super.setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a huge bound makes ListView measure the full height of all rows.
		// The shift by 2 keeps the value within the spec's 30 size bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
