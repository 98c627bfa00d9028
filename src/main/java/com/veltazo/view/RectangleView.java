/*
 * Draws a blue outline, three pixels wide, around the view's own bounds; the playback view shows
 * it over the video to mark its selection.
 */
package com.veltazo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RectangleView extends View
{
	private float width;
	private float height;

	private Paint mPaint = new Paint();
	private Context mContext;

	public RectangleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
	}

	public void setDimension(int w, int h)
	{
		width = w;
		height = h;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(3);
		// The stroke style outlines the rectangle instead of filling it, so the video beneath
		// stays visible.
		mPaint.setStyle(Paint.Style.STROKE);

		/*
		 * draw rectangle along the view bounds
		 */
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

	}
}
