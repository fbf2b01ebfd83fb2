/*
 * Keeps the ball position in x and y, which dragTo updates and redraws, while moveTo picks onDrop
 * or onMove with the same circle test that colors the drop zone in onDraw. The drop zone is a
 * circle centred horizontally, its centre two radii above the bottom of the display, recomputed
 * from display metrics on each use.
 */
package com.dalvolin.husubao.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.dalvolin.husubao.utils.UIUtils;

/**
 * 拖拽悬浮窗时的全屏内容：手指下画出悬浮球，屏幕底部画出投放区。
 * 松手时落在投放区内回调onDrop，否则回调onMove。
 */
@SuppressLint("ViewConstructor")
class FloatWindowView extends View {

	private final FloatWindowManager.DragListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float startX, startY;
	private final int ballRadius, targetRadius;
	private float x, y;

	FloatWindowView(FloatWindowManager.DragListener listener, Context context, float left, float top) {
		super(context);
		this.listener = listener;
		this.startX = this.x = left;
		this.startY = this.y = top;
		this.ballRadius = UIUtils.dipToPixels(context, 24);
		this.targetRadius = UIUtils.dipToPixels(context, 48);
		this.paint.setTextSize(UIUtils.spToPixels(context, 14));
		this.paint.setTextAlign(Paint.Align.CENTER);
	}

	/** 手指拖动到(x, y) */
	void dragTo(float x, float y) {
		this.x = x;
		this.y = y;
		invalidate();
	}

	/** 手指在(x, y)松开 */
	void moveTo(float x, float y) {
		if (isInTarget(x, y)) {
			listener.onDrop(x, y);
		} else {
			listener.onMove(x, y);
		}
	}

	/** 悬浮球回到拖拽开始的位置 */
	void reset() {
		dragTo(startX, startY);
	}

	private float targetX() {
		return getResources().getDisplayMetrics().widthPixels / 2f;
	}

	private float targetY() {
		return getResources().getDisplayMetrics().heightPixels - targetRadius * 2;
	}

	private boolean isInTarget(float x, float y) {
		float dx = x - targetX();
		float dy = y - targetY();
		// Comparing squared distances avoids a square root; with a 96 px radius on a 1080 x 1920
		// display the centre is (540, 1728), and a release at (600, 1700) gives 3600 + 784 = 4384,
		// at most 9216, so it counts as a drop.
		return dx * dx + dy * dy <= (float) targetRadius * targetRadius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean over = isInTarget(x, y);
		paint.setColor(over ? 0xCC2BB673 : 0x88000000);
		canvas.drawCircle(targetX(), targetY(), targetRadius, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText("拖到这里开启极速模式", targetX(), targetY() - targetRadius - ballRadius, paint);
		paint.setColor(0xFF31B0F2);
		canvas.drawCircle(x, y, ballRadius, paint);
	}
}
