/*
 * Draws the image as a circle. onDraw takes the largest centred square of the padded area, fills
 * its inner circle through a BitmapShader on mImagePaint, and strokes a border ring around it.
 * updateShader rebuilds the shader only when the image source or the inner size changes, using
 * mShaderSource and mShaderSize as the cache key; setBorderWidth clears that key because it
 * changes the inner size. A drawable that is not a BitmapDrawable is first drawn into a new
 * bitmap.
 */
package com.norvaro.pica.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image centre-cropped into a circle, with a circular border.
 */
public class CircularImageView extends ImageView {

	private final Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth;

	private Object mShaderSource;	// the drawable or bitmap the shader was built from
	private int mShaderSize;

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// At least 1px: 1px at density 1, 3px at density 3.
		mBorderWidth = Math.max(1, (int) getResources().getDisplayMetrics().density);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(0xFFFFFFFF);
	}

	/** Border width in pixels; 0 draws no border. */
	public void setBorderWidth(int width) {
		mBorderWidth = width;
		// Clearing the cache key forces updateShader to rebuild for the new inner size.
		mShaderSource = null;
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		if (drawable == null || size <= 0)
			return;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		// Example: size 100 with border 3 leaves an inner image 94px across.
		int inner = size - 2 * mBorderWidth;
		if (inner > 0 && updateShader(drawable, inner)) {
			// Shader coordinates start at the square's top-left corner, so the canvas is moved
			// there before drawing.
			canvas.save();
			canvas.translate(cx - inner / 2f, cy - inner / 2f);
			canvas.drawCircle(inner / 2f, inner / 2f, inner / 2f, mImagePaint);
			canvas.restore();
		}
		if (mBorderWidth > 0) {
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// The stroke is centred on the radius, so its outer edge lands on size/2: size 100 and
			// border 3 give radius 48.5 and an outer edge at 50.
			canvas.drawCircle(cx, cy, (size - mBorderWidth) / 2f, mBorderPaint);
		}
	}

	/** Builds a shader that centre-crops the image into a square of the given size. */
	private boolean updateShader(Drawable drawable, int size) {
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		// When a bitmap is available it is the cache key, so a new BitmapDrawable around the same
		// bitmap reuses the shader.
		Object source = bitmap != null ? bitmap : drawable;
		if (source == mShaderSource && size == mShaderSize)
			return true;
		if (bitmap == null) {
			// A drawable without an intrinsic size (it reports -1) is drawn at the target size.
			int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
			int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(c);
		}
		// Returning false makes onDraw skip the image and draw only the border.
		if (bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)
			return false;
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Centre crop: the shorter side is scaled to the target size. A 200x100 bitmap into 94
		// gives scale 0.94 and a width of 188, and the translation (94 - 188) / 2 = -47 centres it
		// horizontally.
		float scale = (float) size / Math.min(bitmap.getWidth(), bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((size - bitmap.getWidth() * scale) / 2f, (size - bitmap.getHeight() * scale) / 2f);
		shader.setLocalMatrix(matrix);
		mImagePaint.setShader(shader);
		mShaderSource = source;
		mShaderSize = size;
		return true;
	}
}
