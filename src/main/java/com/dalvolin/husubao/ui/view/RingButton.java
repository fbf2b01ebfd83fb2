/*
 * Draws a circular image button with an optional centred label and a short press ripple.
 * Measurement sizes the view around the normal image plus padding, centres image and label, and
 * derives a circular hit area from the image width. Drawing is delegated to a state object:
 * IdleState switches to PressFeedbackState on press, and that state runs a timed,
 * self-invalidating fade that returns to idle only after a full cycle ends with the press
 * released. Touch handling maintains the pressed flag the states read.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.BitmapResource;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 一个带背景图的按钮
 */
public class RingButton extends View {

	private final Paint fillPaint = new Paint();
	private final Paint textPaint = new Paint();

	private final BitmapResource normalImage;
	private final BitmapResource pressedImage;
	private final Rect bounds = new Rect();
	private final Rect imageRect = new Rect();
	private final int padding;

	private final String label;
	private RectF textPosition;

	private ButtonState state = new IdleState();

	private boolean pressed;
	private float centerX;
	private float centerY;
	private float hitRadius;

	public RingButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// Styleable indices: 0 normal image, 1 pressed image, 2 padding, 3 label, 4 text colour
		// (black by default), 5 text size (64 px by default).
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RingButton);
		this.normalImage = BitmapResource.fromTypedArray(context, attributes, 0);
		this.pressedImage = BitmapResource.fromTypedArray(context, attributes, 1);
		this.padding = attributes.getDimensionPixelSize(2, 0);
		this.textPaint.setColor(attributes.getColor(4, Color.BLACK));
		this.textPaint.setTextSize(attributes.getDimensionPixelSize(5, 64));
		this.label = attributes.getString(3);
		attributes.recycle();
	}

	public void releaseImages() {
		normalImage.release();
		pressedImage.release();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// The hit circle is centred on the view: X from the width, Y from the height.
		centerX = bounds.right * 0.5f;
		centerY = bounds.bottom * 0.5f;
		this.textPosition = UIUtils.calcTextPositionForCenter(bounds, label, this.textPaint);
		if (normalImage != null) {
			// The value from normalImage.load() serves as the image width here and in the minimum
			// size; the image rect is centred in the bounds.
			int left = (bounds.right - normalImage.load()) / 2;
			int top = (bounds.bottom - normalImage.getHeight()) / 2;
			this.imageRect.set(left, top, normalImage.load() + left, normalImage.getHeight() + top);
		}
		// Touches farther than half the image width from the view centre count as outside the
		// button.
		hitRadius = imageRect.width() * 0.5f;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		// Padding is counted three times on top of the image size.
		return (normalImage == null ? super.getSuggestedMinimumWidth() : normalImage.load() + padding * 3);
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return (normalImage == null ? super.getSuggestedMinimumHeight() : normalImage.getHeight() + padding * 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		state.draw(canvas);
	}

	private void drawNormalImage(Canvas canvas) {
		UIUtils.drawBitmap(canvas, (Bitmap) normalImage.get(), null, imageRect, fillPaint);
	}

	private void drawPressedImage(Canvas canvas) {
		UIUtils.drawBitmap(canvas, (Bitmap) pressedImage.get(), null, imageRect, fillPaint);
	}

	private void drawLabel(Canvas canvas) {
		if (!TextUtils.isEmpty(label))
			canvas.drawText(label, this.textPosition.left, this.textPosition.top, this.textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean newValue = pressed;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				newValue = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				newValue = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Sliding off the circle releases the press, but sliding back on does not press
				// again; only a new down does.
				if (pressed && !isInsideRing(event.getX(), event.getY()))
					newValue = false;
				break;
		}
		// The state is told only about real changes, so repeated moves do not re-trigger it; super
		// still handles clicks.
		if (pressed != newValue) {
			this.pressed = newValue;
			this.state.onPressedChanged(newValue);
		}
		return super.onTouchEvent(event);
	}

	private boolean isInsideRing(float x, float y) {
		float deltaX = x - centerX;
		float deltaY = y - centerY;
		// Squared distances are compared, so no square root is needed.
		float distance = deltaX * deltaX + deltaY * deltaY;
		return distance <= hitRadius * hitRadius;
	}

	private abstract class ButtonState {
		public abstract void draw(Canvas canvas);

		public abstract void onPressedChanged(boolean newPressed);
	}

	private class IdleState extends ButtonState {

		@Override
		public void draw(Canvas canvas) {
			drawNormalImage(canvas);
			drawPressedImage(canvas);
			drawLabel(canvas);
		}

		@Override
		public void onPressedChanged(boolean newPressed) {
			if (newPressed) {
				// A fresh feedback state records its own start time, so each press from idle
				// starts the animation from the beginning.
				state = new PressFeedbackState();
				invalidate();
			}
		}

	}

	/**
	 * 按钮按下时的反馈效果
	 */
	private class PressFeedbackState extends ButtonState {

		private final static long FEEDBACK_DURATION = 150L;

		/**
		 * 本状态的起始时间点
		 */
		private long startTime;

		/**
		 * 画笔
		 */
		private final Paint overlayPaint = new Paint();

		/**
		 * 中间层矩形（介于图片区域与整个控件之间）
		 */
		private final Rect scaledRect;

		public PressFeedbackState() {
			this.startTime = SystemClock.elapsedRealtime();
			// A quarter of the margin on each side puts scaledRect halfway between imageRect and
			// the bounds: with 200 px bounds and a 120 px image, dx is 20 and the rect spans 20 to
			// 180 around an image at 40 to 160.
			int dx = (RingButton.this.bounds.width() - RingButton.this.imageRect.width()) / 4;
			int dy = (RingButton.this.bounds.height() - RingButton.this.imageRect.height()) / 4;
			this.scaledRect = new Rect(
					dx, dy,
					dx * 3 + RingButton.this.imageRect.width(),
					dy * 3 + RingButton.this.imageRect.height()
			);
		}

		@Override
		public void draw(Canvas canvas) {
			// Four 150 ms steps: a strong overlay on the image and middle rect, a weaker one on
			// the middle rect and full bounds, a faint one on the full bounds, then a pause; each
			// step schedules a redraw for the moment it ends.
			long elapsed = SystemClock.elapsedRealtime() - startTime;
			if (elapsed <= FEEDBACK_DURATION) {
				overlayPaint.setAlpha(80);
				UIUtils.drawBitmap(canvas, (Bitmap) normalImage.get(), null, scaledRect, overlayPaint);
				UIUtils.drawBitmap(canvas, (Bitmap) normalImage.get(), null, imageRect, overlayPaint);
				postInvalidateDelayed(FEEDBACK_DURATION - elapsed);
			} else if (elapsed <= FEEDBACK_DURATION * 2) {
				overlayPaint.setAlpha(40);
				UIUtils.drawBitmap(canvas, (Bitmap) normalImage.get(), null, bounds, overlayPaint);
				UIUtils.drawBitmap(canvas, (Bitmap) normalImage.get(), null, scaledRect, overlayPaint);
				postInvalidateDelayed(FEEDBACK_DURATION * 2 - elapsed);
			} else if (elapsed <= FEEDBACK_DURATION * 3) {
				overlayPaint.setAlpha(20);
				UIUtils.drawBitmap(canvas, (Bitmap) normalImage.get(), null, bounds, overlayPaint);
				postInvalidateDelayed(FEEDBACK_DURATION * 3 - elapsed);
			} else if (elapsed <= FEEDBACK_DURATION * 4) {
				postInvalidateDelayed(FEEDBACK_DURATION * 4 - elapsed);
			} else {
				// After 600 ms a held press restarts the cycle; otherwise the button returns to
				// idle, and postInvalidate draws the next frame in whichever state results.
				if (pressed)
					startTime = SystemClock.elapsedRealtime();
				else
					resetToIdle();
				postInvalidate();
			}
			// The pressed image and label are drawn over the overlay in every step.
			drawPressedImage(canvas);
			drawLabel(canvas);
		}

		private void resetToIdle() {
			state = new IdleState();
		}

		/**
		 * Release is picked up from the pressed flag at the end of a cycle instead, so even a
		 * quick tap shows the whole ripple.
		 */
		@Override
		public void onPressedChanged(boolean newPressed) {
			// Do NOT change state immediately
		}

	}

}
