/*
 * A TextView that rules evenly spaced horizontal lines behind its text, like lined paper. Each
 * constructor builds the stroke Paint, and onDraw paints the lines from just above the first line
 * of text down to the bottom before the superclass draws the text on top.
 */
package com.prilaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 
 * {@link TextView} that has horizontal lines in the background
 * 
 */
public class NoteTextView extends TextView {
	private static final int	HORIZ_LINE_COLOR	= 0xFFE6D9AE;

	private Paint		mPaint;

	public NoteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaintUtils();
	}

	public NoteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaintUtils();

	}

	public NoteTextView(Context context) {
		super(context);
		initPaintUtils();

	}

	private void initPaintUtils() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);

		mPaint.setColor(HORIZ_LINE_COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getLineCount() > 0) {
			int height = getHeight();
			int width = getWidth();
			int line = getLineBounds(0, null);
			int lineheight = getLineHeight();

			// The first baseline less one line height plus one gives the start. With baseline 20
			// and height 18 that is 3, then 21, 39…, one pixel under each baseline.
			int firstline = line - lineheight + 1;

			// Requiring lineheight > 1 stops a zero or negative step from looping forever.
			for (int y = firstline; y < height && lineheight > 1; y += lineheight) {
				canvas.drawLine(0, y, width, y, mPaint);
			}
		}
		super.onDraw(canvas);
	}
}
