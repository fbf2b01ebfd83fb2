/*
 * Draws one vertical bar whose height is value/maxValue of the available space, with the label
 * above the bar and the unit below it. Geometry is computed in the first onDraw from the current
 * height and then cached in bounds, so a later height change does not resize the bar. The view
 * asks for a width of three bar widths and the parent's full height.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.utils.UIUtils;

public class HistogramView extends View {
	private final static int TEXT_COLOR = 0xffa3c3c3;
	private final static int BAR_WIDTH = UIUtils.dipToPixels(AppContext.getInstance(), 20);
	private final String label;
	private final double ratio;
	private final int gradientColor;
	private final Paint textPaint;
	private final Paint barPaint;
	private final int labelGap;
	private String unit;
	private Rect bounds;
	private int viewHeight;

	public HistogramView(Context context, long value, long maxValue, String label, String unit) {
		super(context);
		this.label = label;
		this.unit = unit;
		// A non-positive maxValue gives ratio 0, so the bar is drawn with zero height instead of
		// dividing by zero.
		this.ratio = maxValue <= 0 ? 0.0 : value / (double) maxValue;

		this.gradientColor = context.getResources().getColor(R.color.bg_histogram);

		this.textPaint = new Paint();
		this.textPaint.setColor(TEXT_COLOR);
		this.textPaint.setTextSize(UIUtils.spToPixels(context, 12));
		this.labelGap = UIUtils.dipToPixels(context, 5);
		this.setLayoutParams(new ViewGroup.LayoutParams(getChildWidth(), ViewGroup.LayoutParams.MATCH_PARENT));

		barPaint = new Paint();
		barPaint.setStyle(Paint.Style.FILL);

	}

	private void updateBounds() {
		viewHeight = this.getHeight();
		int textSize = UIUtils.spToPixels(getContext(), 14);
		// Two 14sp text heights are reserved; e.g. height 300 and textSize 42 leave 216, and ratio
		// 0.5 gives a 108 px bar running from bottom 258 up to top 150.
		int maxBarHeight = viewHeight - textSize - textSize;
		int barHeight = Double.valueOf(maxBarHeight * ratio).intValue();
		int barLeft = BAR_WIDTH;
		int barRight = barLeft + BAR_WIDTH;
		int barBottom = viewHeight - textSize;
		// min keeps the top from going below the bottom if barHeight comes out negative.
		int barTop = Math.min(barBottom - barHeight, barBottom);

		bounds = new Rect(barLeft, barTop, barRight, barBottom);

		// Both gradient stops use the same color, so the bar is filled with one solid color.
		LinearGradient shader = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom, gradientColor,
			gradientColor, Shader.TileMode.REPEAT);
		barPaint.setShader(shader);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bounds == null) {
			updateBounds();
		}
		canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, barPaint);
		textPaint.setColor(TEXT_COLOR);
		// Centres the label over the three-bar-width column, assuming about 8sp per character; the
		// shift by one halves the leftover width.
		float x = (BAR_WIDTH * 3 - label.length() * UIUtils.spToPixels(getContext(), 8)) >> 1;
		canvas.drawText(label, x, bounds.top - labelGap, textPaint);
		// draw unit
		textPaint.setColor(0xffa3a9ab);
		float xUnit = BAR_WIDTH - (BAR_WIDTH / 3);
		canvas.drawText(unit, xUnit, viewHeight - UIUtils.dipToPixels(getContext(), 2), textPaint);
	}

	public int getChildWidth() {
		return BAR_WIDTH * 3;
	}
}
