/*
 * A GridView that measures tall enough for all its rows. onMeasure replaces the height spec with
 * AT_MOST a very large size, so the grid wraps its full content instead of scrolling inside a
 * scrolling parent.
 */
package mellow.cyan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 在ScrollView中显示全部行的GridView
 */
public class GridItem extends GridView {

	public GridItem(Context context) {
		super(context);
	}

	public GridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps two mode bits in the int beside the size, so the huge size is shifted
		// right by 2 to fit the size bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
