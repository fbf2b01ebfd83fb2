/*
 * Draws an app icon over a background bitmap, both read from styled attributes or set later
 * through the setters. Background and icon are kept only when given as BitmapDrawables, and any
 * other drawable clears them. Destination rectangles are computed in onDraw from the current view
 * size whenever layoutDirty is false, and each setter resets that flag so the next draw rebuilds
 * them. The background is drawn whenever present, the icon only while highlighted.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolin.husubao.R;

public class AppIcon extends View {
	private final Paint paint;
	private boolean highlighted;
	private Bitmap iconBitmap;
	private Bitmap backgroundBitmap;
	private final int iconWidth;
	private final int iconHeight;
	private final int rightInset;
	private boolean layoutDirty;
	private Rect backgroundSrcRect;
	private Rect backgroundDstRect;
	private Rect iconSrcRect;
	private Rect iconDstRect;

	/**
	 * 从属性中读取图标宽高、背景图往左缩进、背景图、图标和是否高亮
	 */
	public AppIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read by position: 0 and 1 are icon width and height (96 px when absent),
		// 2 the background, 3 the right inset, 4 the icon and 5 highlighted.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AppIcon);
		final int defaultValue = 96;
		this.iconWidth = a.getDimensionPixelSize(
				0,
				defaultValue);
		this.iconHeight = a.getDimensionPixelSize(
				1,
				defaultValue);
		this.rightInset = a.getDimensionPixelSize(
				3,
				0);
		setBackgroundBitmapDrawable(
				a.getDrawable(2),
				false);
		setIconDrawable(
				a.getDrawable(4),
				false);
		final boolean defaultHighlighted = false;
		// All setters run with flush false, so construction does not invalidate.
		setHighlighted(a.getBoolean(5,
                defaultHighlighted), false);
		a.recycle();
		paint = new Paint();
	}

	public void setHighlighted(boolean highlighted, boolean flush) {
		if (this.highlighted != highlighted) {
			this.highlighted = highlighted;
			if (flush) {
				invalidate();
			}
		}
	}

	public void setIconDrawable(Drawable iconDrawable, boolean flush) {
		if (iconDrawable != null && (iconDrawable instanceof BitmapDrawable)) {
			iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
		} else {
			iconBitmap = null;
		}
		// False here makes the next onDraw rebuild the rectangles for the new bitmap.
		this.layoutDirty = false; // 标记需要重做布局
		if (flush) {
			invalidate();
		}
	}

	public void setBackgroundBitmapDrawable(Drawable backgroundDrawable,
			boolean flush) {
		if (backgroundDrawable != null
				&& (backgroundDrawable instanceof BitmapDrawable)) {
			backgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
		} else {
			backgroundBitmap = null;
		}
		this.layoutDirty = false; // 标记需要重做布局
		if (flush) {
			invalidate();
		}
	}

	/**
	 * 计算一个维度
	 */
	private int measureDimension(int measureSpec, int minSize) {
		// UNSPECIFIED takes the minimum, AT_MOST the smaller of the limit and the minimum, and
		// EXACTLY the given size; for example AT_MOST 80 with a minimum of 104 gives 80.
		int openness = MeasureSpec.getMode(measureSpec);
		int result = MeasureSpec.getSize(measureSpec);
		switch (openness) {
		case MeasureSpec.UNSPECIFIED:
			result = minSize;
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(result, minSize);
			break;
		case MeasureSpec.EXACTLY:
		default:
			break;
		}
		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = measureDimension(widthMeasureSpec, getSuggestedMinimumWidth());
		int h = measureDimension(heightMeasureSpec,
				getSuggestedMinimumHeight());
		setMeasuredDimension(w, h);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		// The configured icon width, widened to the bitmap's width when that is larger, plus
		// horizontal padding; for example 96, a 120 px bitmap and 8+8 padding give 136.
		int width = iconWidth;
		if (iconBitmap != null) {
			width = Math.max(width, iconBitmap.getWidth());
		}
		return width + getPaddingLeft() + getPaddingRight();
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		int height = iconHeight;
		if (iconBitmap != null) {
			height = Math.max(height, iconBitmap.getHeight());
		}
		return height + getPaddingTop() + getPaddingBottom();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!this.layoutDirty) {
			updateRects(); // 更新源和目标矩形
		}
		if (backgroundBitmap != null) {
			canvas.drawBitmap(backgroundBitmap, backgroundSrcRect,
			    backgroundDstRect, paint);
		}
		if (highlighted && iconBitmap != null) {
			canvas.drawBitmap(iconBitmap, iconSrcRect, iconDstRect, paint);
		}
	}

	private void updateRects() {
		// 更新矩形
		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();
		if (iconBitmap != null) {
			iconSrcRect = new Rect(0, 0, iconBitmap.getWidth(),
			    iconBitmap.getHeight());
			// The icon keeps its natural bitmap size, centred horizontally and aligned to the top
			// padding.
			int iconX = (viewWidth - iconBitmap.getWidth()) / 2;
			iconDstRect = new Rect(iconX, getPaddingTop(), iconX
			    + iconBitmap.getWidth(), getPaddingTop() + iconBitmap.getHeight());
		}
		if (backgroundBitmap != null) {
			backgroundSrcRect = new Rect(0, 0, backgroundBitmap.getWidth(),
			    backgroundBitmap.getHeight());
			// The background is scaled to iconWidth x iconHeight, centred vertically and shifted
			// left by half of paddingRight plus rightInset. Example: width 200, iconWidth 96,
			// paddingRight 8 and rightInset 16 give a left edge of (200-96-8-16)/2 = 40.
			final int left = (viewWidth - iconWidth - getPaddingRight() - rightInset) / 2;
			final int top = (viewHeight - iconHeight) / 2;
			backgroundDstRect = new Rect(left, top, left + iconWidth, top
			    + iconHeight);
		}

		// Set only after both rectangles are built, so later draws reuse them until a setter
		// clears the flag; a size change alone does not clear it.
		this.layoutDirty = true;
	}
}
