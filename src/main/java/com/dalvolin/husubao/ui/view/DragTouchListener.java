/*
 * Passes the delay float window's touch events to its drag controller and refreshes the window
 * state on every event. The dragging flag is set on each down and cleared on the first move after
 * it, so one drag event is logged per gesture. Returning false leaves the event unconsumed.
 */
package com.dalvolin.husubao.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow;

/**
 * 触摸事件处理，按下后第一次移动时记录一次拖动事件
 */
class DragTouchListener implements View.OnTouchListener {

	private boolean dragging;
	final DelayFloatWindow owner;

	DragTouchListener(DelayFloatWindow owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		owner.refreshState();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			owner.dragController.onTouchDown(event);
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			owner.dragController.onTouchMove(event);
			if (dragging) {
				dragging = false;
				owner.logEvent("floating_window_game_drag", 2);
			}
			break;
		case MotionEvent.ACTION_UP:
			owner.dragController.handleTap();
			break;
		default:
			break;
		}
		return false;
	}
}
