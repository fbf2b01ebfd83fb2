/*
 * Image-based on/off toggle: a click flips the state, swaps between the on and off drawables and
 * notifies the listener.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dalvolin.husubao.R;

public class Switch extends ImageView implements View.OnClickListener {

	private boolean checked;

	private OnSwitchChangeListener listener;

	public Switch(Context context) {
		super(context);
		initView(context);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setImageResource(R.drawable.common_switch_off);
		setOnClickListener(this);
	}

	/**
	 * Sets the image, then reports the state to the listener if one is set, even when the state
	 * did not change.
	 */
	public void setChecked(boolean checked) {
		setCheckStyle(checked);
		if (this.listener != null)
			this.listener.onSwitchChanged(this, this.checked);
	}

	/**
	 * Updates state and image only; unlike setChecked, the listener is not called.
	 */
	public void setCheckStyle(boolean checked) {
		this.checked = checked;
		if (checked)
			setImageResource(R.drawable.common_switch_on);
		else
			setImageResource(R.drawable.common_switch_off);
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public void onClick(View v) {
		// The flip comes first, so setChecked redraws and reports the new value.
		checked = !checked;
		setChecked(this.checked);
	}

	public interface OnSwitchChangeListener {
		/**
		 * 当开关变化时，触发此函数
		 * 
		 * @param sw
		 *            本控件
		 * @param newState
		 *            新状态
		 */
		void onSwitchChanged(final Switch sw, boolean newState);
	}

	public void setOnChangedListener(OnSwitchChangeListener listener) {
		this.listener = listener;
	}
}
