/*
 * Shows an optional prefix, then a number with a suffix, and plays a waiting animation before the
 * first value arrives. In the wait state a handler tick redraws every 300 ms and each draw
 * advances a dash sequence. setValue switches to connected: the shown number steps by one per 50
 * ms tick from the previous value toward the new one, and the first value after waiting fades in
 * over five draws. tick sets the next delay while onDraw advances the dash and fade counters, so
 * the two run together.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 简单的控件：以文本形式增量显示数字
 */
public class TextNumIncreaseView extends View {

	public static enum ConnectionState {
		wait, connected;
	}

	/**
	 * 显示待命中的省点动画，以及显示数字增量（或逼近）动画的Handler
	 */
	private static final class TickHandler extends WeakHandler<TextNumIncreaseView> {

		public TickHandler(TextNumIncreaseView owner) {
			super(owner);
		}

		@Override
		protected void onMessage(TextNumIncreaseView owner, Message msg) {
			owner.tick();
			owner.invalidate();
		}

		public void scheduleTick(long delay) {
			// Pending ticks are dropped so at most one is scheduled, and repeated setValue calls
			// do not speed up the animation.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}

	}

	private int valueColor;

	private int viewHeight;

	private int viewWidth;

	private int textSize;

	private Paint textPaint;

	private TickHandler tickHandler = new TickHandler(this);

	/** 3个连续的点 */
	private int dotPhase = 0;

	/** 距离最终要显示的值，目前还差多少 */
	private int delta = 0;

	/**
	 * -1 means no value yet; reset leaves it, so a value after reset counts from the previous one.
	 */
	private int lastValue = -1;

	private ConnectionState state = ConnectionState.wait;

	private Paint flashPaint;

	private Context context;

	/**
	 * 要显示的文本
	 */
	private String text = "";

	/**
	 * 数字后面跟着的文本
	 */
	private String suffix = "";

	/**
	 * 数字前面跟着的文本
	 */
	private String prefix = "";

	/**
	 * 是否要进行“闪动”效果
	 */
	private boolean flashing = false;

	/**
	 * “闪动”效果的当前帧
	 */
	private int flashStep = 0;

	/**
	 * 绘图时文字的位置
	 */
	private float baselineY = 0;

	private float textX = 0;

	public TextNumIncreaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextSuffix);
		suffix = a.getString(0);
		prefix = a.getString(1);
		valueColor = a.getColor(2, getResources().getColor(R.color.color_wsds_1));
		// Size is read as a plain integer of sp, 16 by default, and converted to pixels for both
		// paints.
		textSize = a.getInt(3, 16);
		a.recycle();

		this.context = context;

		textPaint = new Paint();
		textPaint.setTextSize(UIUtils.spToPixels(context, textSize));
		flashPaint = new Paint();
		flashPaint.setTextSize(UIUtils.spToPixels(context, textSize));
		flashPaint.setColor(valueColor);
	}

	public void reset() {
		this.state = ConnectionState.wait;
		this.dotPhase = 0;
		// Restarts the 300 ms dash schedule.
		tick();
	}

	/**
	 * 设定要显示的值
	 * @param value 要显示的值
	 */
	public void setValue(int value) {
		if (this.state != ConnectionState.connected) {
			this.flashing = true;
			this.flashStep = 0;
		}
		// The first value is shown directly; later ones count from the old value: with old 10 and
		// new 15, delta is 5 and the shown lastValue - delta runs 11, 12 up to 15, as the tick
		// here already takes one step.
		if (this.lastValue == -1)
			this.delta = 0;
		else
			this.delta = value - this.lastValue;
		this.lastValue = value;
		this.state = ConnectionState.connected;
		tick();
	}

	private void tick() {
		switch (this.state) {
		case wait:
			this.tickHandler.scheduleTick(300L);
			break;
		case connected:
			if (this.delta > 0)
				this.delta--;
			else if (this.delta < 0)
				this.delta++;
			// Ticks stop once the target is reached and the fade is over; the fade itself advances
			// in onDraw.
			if (this.delta != 0 || this.flashing)
				this.tickHandler.scheduleTick(50L);
			break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.viewHeight = h;
		this.viewWidth = w;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		textX = viewWidth / 6;
		// The measured width of one character is used as the text height to centre the baseline
		// vertically.
		baselineY = (this.viewHeight + textPaint.measureText("标题", 0, 1)) / 2;

		if (prefix.length() != 0) {
			textPaint.setColor(context.getResources().getColor(R.color.color_wsds_3));
			canvas.drawText(prefix, textX, baselineY, textPaint);
		}

		textPaint.setColor(valueColor);
		if (this.state == ConnectionState.wait) {
			// Each draw advances the phase, so the text cycles through empty, one, two and three
			// dashes, one step per redraw.
			switch (this.dotPhase) {
			case 0:
				text = "";
				this.dotPhase = 1;
				break;
			case 1:
				text = "-";
				this.dotPhase = 2;
				break;
			case 2:
				text = "--";
				this.dotPhase = 3;
				break;
			case 3:
				text = "---";
				this.dotPhase = 0;
				break;
			}
			if (!"".equals(text)) {
				if (prefix.length() == 0)
					canvas.drawText(text, textX, baselineY, textPaint);
				else
					canvas.drawText(text, textX + textPaint.measureText(prefix), baselineY, textPaint);
			}
		}
		if (this.state == ConnectionState.connected) {
			text = this.lastValue - this.delta + suffix;
			if (!"".equals(text)) {
				if (this.flashing) {
					// Alpha rises through 55, 105, 155, 205 and 255 over five draws, then flashing
					// ends and textPaint is used.
					this.flashPaint.setAlpha(55 + this.flashStep * 50);
					if (prefix.length() == 0)
						canvas.drawText(text, textX, baselineY, flashPaint);
					else
						canvas.drawText(text, textX + textPaint.measureText(prefix), baselineY, flashPaint);
					this.flashStep += 1;
					if (this.flashStep >= 5) {
						this.flashStep = 0;
						this.flashing = false;
					}
				} else {
					if (prefix.length() == 0)
						canvas.drawText(text, textX, baselineY, textPaint);
					else
						canvas.drawText(text, textX + textPaint.measureText(prefix), baselineY, textPaint);
				}
			}
		}
	}
}
