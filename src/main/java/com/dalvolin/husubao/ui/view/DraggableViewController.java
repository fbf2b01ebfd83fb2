/*
 * Moves a float window view by rewriting its WindowManager layout params during a drag, and tells
 * taps from drags by how long the press lasted. The owner forwards down, move and up events to
 * onTouchDown, onTouchMove and handleTap in that order, and a subclass supplies onClick. Layout
 * updates reach the window manager only while the host window is added; otherwise only params
 * change.
 */
package com.dalvolin.husubao.ui.view;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.ui.view.FloatWindowController.BaseFloatWindow;

/**
 * 封装悬浮窗拖拽时的位移计算，并辨别是点击还是拖拽
 */
public abstract class DraggableViewController {

	// 触摸点的位置信息
	protected float downRawX;
	protected float downRawY;
	protected long downTime;

	private float downX;
	private float downY;
	private WindowManager.LayoutParams params;
	private View view;
	private BaseFloatWindow host;

	protected DraggableViewController(WindowManager.LayoutParams params,
			View view, BaseFloatWindow baseFloatWindow) {
		this.params = params;
		this.view = view;
		this.host = baseFloatWindow;
	}

	protected void handleTap() {
		if (isTap()) {
			onClick();
		}
	}

	/** 判断是否是点击操作 */
	protected boolean isTap() {
		// A press counts as a tap when it is released less than 150 ms after onTouchDown, e.g.
		// down at 1000 and up at 1120 gives 120, a tap.
		return SystemClock.elapsedRealtime() - this.downTime < 150;
	}

	protected abstract void onClick();

	protected void onTouchMove(MotionEvent event) {
		downRawX = event.getRawX();
		downRawY = event.getRawY();
		updateLayout();
	}

	protected void onTouchDown(MotionEvent event) {
		this.downTime = SystemClock.elapsedRealtime();

		this.downRawX = event.getRawX();
		this.downRawY = event.getRawY();

		this.downX = event.getX();
		this.downY = event.getY();
	}

	/**
	 * Picks params.x by which half of the screen width rawX falls in, e.g. on a 1080 px screen
	 * rawX 300 < 540 gives x = 1080, otherwise 0; y is the last raw y measured from the vertical
	 * centre.
	 */
	private void snapToEdge(float rawX) {

		// 界面总宽的一半

		Resources resources = AppContext.getInstance().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		int halfHeight = metrics.widthPixels / 2;
		// 根据所在的半屏吸附到屏幕一侧
		if (halfHeight > rawX) {
			params.x = metrics.widthPixels;
		} else {
			params.x = 0;
		}

		params.y = (int) (downRawY - metrics.heightPixels / 2);
	}

	protected void refreshPosition() {
		updatePosition(this.downRawX);
	}

	protected void updatePosition(float rawX) {
		snapToEdge(rawX);

		if (host.isAdded()) {
			this.host.windowManager.updateViewLayout(view, params);
		}
	}

	protected void updateLayout() {
		if (host.isAdded()) {

			Resources resources = AppContext.getInstance().getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();

			int halfHeight = metrics.heightPixels / 2;

			// x is measured back from the right edge and y from the vertical centre, minus the
			// touch offset inside the view: on 1080x1920, rawX 800 with downX 50 gives 230, and
			// rawY 1200 with downY 30 gives 1200-960-30 = 210.
			params.x = (int) (metrics.widthPixels - downRawX - downX);
			params.y = (int) (downRawY - halfHeight - downY);

			this.host.windowManager.updateViewLayout(view, params);
		}
	}

}
