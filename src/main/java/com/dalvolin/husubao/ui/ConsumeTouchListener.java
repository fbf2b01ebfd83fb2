/*
 * Touch listener that returns true for every event, so touches on the view it is attached to are
 * consumed and go no further.
 */
package com.dalvolin.husubao.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 消费屏幕事件监听
 *
 */
class ConsumeTouchListener implements View.OnTouchListener {
	final FragmentRecommendGameMaster fragment;

	ConsumeTouchListener(FragmentRecommendGameMaster fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}
}
