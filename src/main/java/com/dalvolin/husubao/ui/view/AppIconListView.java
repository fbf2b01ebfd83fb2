/*
 * Draws one centred row of up to maxCount app icons, or a placeholder bitmap when there are none.
 * The constructor reads spacing, maximum count, icon size and placeholder from styled attributes
 * and derives the row height and placeholder width that measuring and drawing share.
 * setAppIconList collects bitmaps from the apps and invalidates, and onDraw scales each one into
 * an iconSize square.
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
import com.dalvolin.husubao.data.AccelApp;

import java.util.ArrayList;
import java.util.List;

public class AppIconListView extends View {
	private final Paint paint;
	private final Bitmap placeholder;
	private final int maxCount;
	private final int iconSpacing;
	private final int iconSize;
	private final Rect dstRect = new Rect();
	private final Rect srcRect = new Rect();
	private final int iconHeight;
	private final int placeholderWidth;
	/**
	 * Filled only by setAppIconList and cleared at its start; when maxCount is positive it holds
	 * at most maxCount bitmaps.
	 */
	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>(8);

	public AppIconListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by position: 0 is spacing, 1 the maximum count, 2 the icon size (48
		// px when absent) and 3 the placeholder.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AppIconListView, 0, 0);
		try {
			this.iconSpacing = a.getDimensionPixelSize(0, 0);
			this.maxCount = a.getInteger(1, 0);
			this.iconSize = a.getDimensionPixelSize(2, 48);

			Drawable drawable = a.getDrawable(3);
			if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
				this.placeholder = ((BitmapDrawable) drawable).getBitmap();

			} else {
				this.placeholder = null;
			}
			this.paint = new Paint();
			// Without a placeholder, only the icons are drawn.
			if (this.placeholder == null) {
				this.iconHeight = this.iconSize;
				this.placeholderWidth = 0;
			} else {
				this.iconHeight = Math.max(this.iconSize, placeholder.getHeight());
				this.placeholderWidth = this.placeholder.getWidth();
			}

		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = measureSize(widthMeasureSpec, true);
		final int h = measureSize(heightMeasureSpec, false);
		setMeasuredDimension(w, h);
	}

	private int measureSize(int measureSpec, boolean horizontal) {
		int mode = MeasureSpec.getMode(measureSpec);
		int value = MeasureSpec.getSize(measureSpec);
		// EXACTLY keeps the given size. Otherwise the width fits maxCount icons or the
		// placeholder, whichever is wider, and the height fits iconHeight, plus padding, capped
		// by an AT_MOST limit.
		if (mode != MeasureSpec.EXACTLY) {
			final int padding = (horizontal ? (getPaddingLeft() + getPaddingRight()) : (getPaddingTop() + getPaddingBottom()));
			if (horizontal) {
				// Example: iconSize 48, maxCount 4 and spacing 8 give 4*48 + 3*8 = 216 plus
				// padding, unless the placeholder is wider.
				value = padding + Math.max(totalIconsSpan(maxCount), placeholderWidth);
			} else {
				value = padding + iconHeight;
			}
			if ((mode == MeasureSpec.AT_MOST) && (value > MeasureSpec.getSize(measureSpec))) {
				value = MeasureSpec.getSize(measureSpec);
			}
		}
		return value;
	}

	private int totalIconsSpan(int iconCount) {
		// Spacing falls only between neighbours, so n icons take n sizes and n-1 gaps; a count of
		// 0 yields minus one spacing.
		return this.iconSize * iconCount + (iconCount - 1) * this.iconSpacing;
	}

	public void setAppIconList(Iterable<AccelApp> appList) {
		this.bitmaps.clear();
		// 填充要显示的应用图标
		if (appList != null) {
			// The counter drops for every app, including apps with no bitmap icon, so such apps
			// still use up a slot. With maxCount 0 it never reaches zero and every bitmap is
			// collected, but onDraw then draws none of them.
			int i = this.maxCount;
			for (AccelApp app : appList) {
				Drawable drawable = app.getIcon();
				if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					if (bitmap != null) {
						this.bitmaps.add(bitmap);
					}
				}
				if (--i == 0) {
					break;
				}
			}
		}
		// 重绘
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int paddingRight = getPaddingRight();
		final int paddingBottom = getPaddingBottom();

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();

		final int validViewWidth = viewWidth - paddingLeft - paddingRight;
		final int validViewHeight = viewHeight - paddingTop - paddingBottom;

		// 排除填充部分，无效区域
		canvas.clipRect(paddingLeft, paddingTop, viewWidth - paddingRight, viewHeight - paddingBottom);

		final int iconCount = Math.min(this.bitmaps.size(), maxCount);
		// Centres a box of iconHeight inside the padded area vertically; icons sit at the top of
		// that box, and the placeholder is drawn from the same top.
		int rectTop = paddingTop + (validViewHeight - this.iconHeight) / 2;

		// 显示图标或者占位图
		if (iconCount > 0) {
			// Centres only the icons actually present: 2 icons of 48 with spacing 8 in a 216-wide
			// area span 104, so the row starts (216-104)/2 = 56 px in.
			int rectLeft = paddingLeft + (validViewWidth - totalIconsSpan(iconCount)) / 2;
			for (int i = 0; i < iconCount; i++) {
				Bitmap bitmap = this.bitmaps.get(i);
				this.dstRect.set(rectLeft, rectTop, rectLeft + iconSize,
						rectTop + iconSize);
				// The whole bitmap is scaled into the iconSize square, whatever its own size.
				this.srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				canvas.drawBitmap(this.bitmaps.get(i), this.srcRect,
						this.dstRect, this.paint);
				rectLeft += (iconSize + iconSpacing);
			}
		} else if (this.placeholder != null) {
			canvas.drawBitmap(this.placeholder, paddingLeft + (validViewWidth - placeholderWidth) / 2,
					rectTop, this.paint);
		}
	}
}
