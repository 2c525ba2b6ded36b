/*
 * Custom View that redraws a fixed red line figure on every onDraw: a closed polyline from
 * horseArray with a dot at each vertex, a broken horizontal line and two circles built from
 * glassArray, and a thick bar below them. Coordinates are raw canvas pixels, not scaled to the
 * view size.
 */
package mellow.cyan.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawHorse extends View {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Holds the canvas from the latest onDraw; toDraw relies on it, so it must only run from
	 * onDraw.
	 */
	private Canvas canvas;
	private Paint paint;
	/**
	 * Vertices in drawing order; the last point repeats the first so the outline closes.
	 */
	private final int[][] horseArray = { { 5, 40 }, { 50, 40 }, { 50, 5 },
			{ 70, 5 }, { 70, 40 }, { 170, 40 }, { 170, 5 }, { 190, 5 },
			{ 190, 40 }, { 240, 40 }, { 240, 280 }, { 160, 280 },
			{ 160, 430 }, { 350, 430 }, { 350, 490 }, { 400, 490 },
			{ 400, 520 }, { 350, 520 }, { 350, 580 }, { 260, 580 },
			{ 260, 640 }, { 230, 640 }, { 230, 580 }, { 160, 580 },
			{ 160, 640 }, { 130, 640 }, { 130, 580 }, { 110, 580 },
			{ 80, 580 }, { 80, 280 }, { 5, 280 }, { 5, 40 } };
	/**
	 * All points lie on y = 120; segments 1-2 and 3-4 are skipped, leaving gaps where the circles
	 * sit.
	 */
	private final int[][] glassArray = { { 0, 120 }, { 40, 120 }, { 80, 120 },
			{ 160, 120 }, { 200, 120 }, { 240, 120 } };

	public DrawHorse(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;
		toDraw();
	}

	protected void toDraw() {
		setFocusable(true);
		// A fresh Paint is allocated on each draw pass.
		paint = new Paint();
		LogSwitch.d(TAG, "drawHorse", "...");
		paint.setAntiAlias(true);
		paint.setStrokeWidth(10);
		paint.setColor(Color.RED);
		for (int i = 1; i < horseArray.length; i++) {
			canvas.drawLine(horseArray[i - 1][0], horseArray[i - 1][1],
					horseArray[i][0], horseArray[i][1], paint);
			canvas.drawCircle(horseArray[i][0], horseArray[i][1], 5, paint);
		}
		paint.setStrokeWidth(3);
		for (int i = 1; i < glassArray.length; i++) {
			if (i != 2 && i != 4) {
				canvas.drawLine(glassArray[i - 1][0], glassArray[i - 1][1],
						glassArray[i][0], glassArray[i][1], paint);
			}
		}
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		// Circle centres are segment midpoints: (40 + 80) / 2 = 60 and (160 + 200) / 2 = 180, both
		// at y = 120.
		int[] glassLeft = { (glassArray[1][0] + glassArray[2][0]) / 2,
				glassArray[2][1] };
		int[] glassRight = { (glassArray[3][0] + glassArray[4][0]) / 2,
				glassArray[2][1] };
		canvas.drawCircle(glassLeft[0], glassLeft[1], 20, paint);
		canvas.drawCircle(glassRight[0], glassRight[1], 20, paint);
		// Doubling the y values draws the bar from (80, 240) to (160, 240).
		paint.setStrokeWidth(10);
		canvas.drawLine(glassArray[2][0], glassArray[2][1] * 2,
				glassArray[3][0], glassArray[3][1] * 2, paint);
	}
}
