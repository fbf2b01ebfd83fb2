/*
 * Click listener that hides the guide overlay it was built with, whichever view was clicked, since
 * the view id is not checked.
 */
package com.dalvolin.husubao.ui.view;

import android.view.View;

import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow.GuideOverlay;

/**
 * 指引悬浮窗关闭处理
 */
class ActionClickListener implements View.OnClickListener {
	final GuideOverlay listener;

	ActionClickListener(GuideOverlay listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		listener.hide();
	}
}
