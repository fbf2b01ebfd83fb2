package com.dalvolin.husubao.ui.view;

import android.view.View;

import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow.ToggleHandleView;

/**
 * 测速悬停开关点击
 */
class SingleClickListener implements View.OnClickListener {

	final ToggleHandleView listener;

	SingleClickListener(ToggleHandleView listener) {
		this.listener = listener;
	}

	/**
	 * Any click on the attached view hides it. The clicked view is not checked.
	 */
	@Override
	public void onClick(View view) {
		listener.hide();
	}
}
