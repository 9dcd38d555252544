/*
 * A RelativeLayout that paints vertical margin lines down its full height, one at each x offset in
 * VERTICAL_LINE_X, using a stroke Paint built by every constructor. The lines are drawn before the
 * superclass draws, so they sit behind the layout's own drawing.
 */
package com.prilaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 
 * {@link RelativeLayout} that draws vertical margin lines in the background
 * 
 */
public class NoteRelativeLayout extends RelativeLayout {
	private static final int	VERTICAL_LINE_COLOR	= 0xFFFCA890;
	/**
	 * These are canvas coordinates in raw pixels, not scaled for screen density.
	 */
	private static final int[]	VERTICAL_LINE_X		= { 15, 19 };

	private Paint		mPaint;

	public NoteRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaintUtils();
	}

	public NoteRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaintUtils();

	}

	public NoteRelativeLayout(Context context) {
		super(context);
		initPaintUtils();

	}

	private void initPaintUtils() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setColor(VERTICAL_LINE_COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int height = getHeight();

		// Each entry in VERTICAL_LINE_X gives one line, so adding an offset adds a line.
		for (int i = 0; i < VERTICAL_LINE_X.length; i++) {
			canvas.drawLine(VERTICAL_LINE_X[i], 0, VERTICAL_LINE_X[i], height, mPaint);
		}
		super.onDraw(canvas);
	}
}
