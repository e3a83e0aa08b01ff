/*
 * Draws a ring in the largest square that fits inside the padding, with a full grey rim, a
 * coloured arc on top and centred text. setProgress and setText store their values and invalidate.
 * onDraw derives the stroke, radius and text size from the square's side on each draw, so the
 * wheel scales with the view's size.
 */
package com.norvaro.pica.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: a grey rim with a coloured arc of the given angle (0..360 degrees,
 * clockwise from the top) and a short text in the centre.
 */
public class SnapProgressWheel extends View {

	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();
	private int mProgress;
	private String mText = "";

	public SnapProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setColor(0xFFDDDDDD);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setColor(0xFF1E88E5);
		mTextPaint.setColor(0xFF333333);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Arc length in degrees, 0..360. */
	public void setProgress(int degrees) {
		// Out-of-range values are clamped, e.g. 400 becomes 360 and -5 becomes 0.
		mProgress = Math.max(0, Math.min(360, degrees));
		invalidate();
	}

	public void setText(String text) {
		mText = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0)
			return;
		// The stroke is a twelfth of the side, and the radius is pulled in by half a stroke so the
		// ring stays inside, e.g. side 120 gives stroke 10, radius 55, outer edge 60.
		float stroke = size / 12f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float r = (size - stroke) / 2f;
		mBounds.set(cx - r, cy - r, cx + r, cy + r);
		mRimPaint.setStrokeWidth(stroke);
		mBarPaint.setStrokeWidth(stroke);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		// Starting at -90 puts the arc's start at the top, and a positive sweep runs clockwise.
		canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
		mTextPaint.setTextSize(size / 3f);
		// Ascent is negative, so subtracting half of (descent + ascent) lowers the baseline enough
		// to centre the text vertically on cy.
		canvas.drawText(mText, cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
	}
}
