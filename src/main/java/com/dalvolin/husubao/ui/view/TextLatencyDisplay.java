/*
 * Shows latency in two TextViews found in the parent by id, one for the number and one for the
 * unit. While the animation plays, the final result is kept in the views' tags. restoreText copies
 * it back into the visible text once loading stops.
 */
package com.dalvolin.husubao.ui.view;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.R;

/** 文字形式的延迟测速结果信息展示框 */
public class TextLatencyDisplay extends LatencyDisplay {

	/**
	 * 数值展示框
	 */
	private final TextView valueView;
	/**
	 * 单位展示框
	 */
	private final TextView unitView;

	public TextLatencyDisplay(View parent) {
		valueView = (TextView) parent.findViewById(R.id.text_value);
		unitView = (TextView) parent.findViewById(R.id.text_unit);
	}

	@Override
	public void setTextSize(int sizeSp) {
		// Value and unit always share one size in sp, and setTextColor likewise gives both the
		// same single color.
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		unitView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
	}

	@Override
	public void setTextColor(int color) {
		ColorStateList colorList = ColorStateList.valueOf(color);
		valueView.setTextColor(colorList);
		unitView.setTextColor(colorList);
	}

	@Override
	public void showText(String value, String unit) {
		storeText(value, unit);
		startLoading();
	}

	@Override
	public void showEmpty() {
		storeText("---", "");
		stopLoading();
		showValues("---", "");
	}

	@Override
	public void setTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	@Override
	public void reset() {
		stopLoading();
	}

	@Override
	protected void storeText(String value, String unit) {
		// Tags hold the pending result; restoreText calls toString on them, so storeText must have
		// run before loading first stops.
		valueView.setTag(value);
		unitView.setTag(unit);
	}

	@Override
	protected void restoreText() {
		showValues(valueView.getTag().toString(), unitView.getTag().toString());
	}

	@Override
	protected void showValues(String value, String unit) {
		this.displayText(value, unit);
	}

	@Override
	public void displayText(String value, String unit) {
		valueView.setText(value);
		// Animation frames pass a null unit, which shows as empty text.
		String unitValue = TextUtils.isEmpty(unit) ? "" : unit;
		unitView.setText(unitValue);
	}
}
