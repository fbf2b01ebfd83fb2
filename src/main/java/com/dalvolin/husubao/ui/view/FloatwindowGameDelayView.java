/*
 * Shows a delay reading inside a ring: a number and unit in the centre, or a broken-network bitmap
 * when the delay is negative. setDealy maps the delay to ring colour, background and text through
 * setResurceStyle, then redraws. onMeasure stores the measured size, rebuilds the ring bounds
 * inside an arcPadding inset and loads the bitmap, all of which onDraw needs before it can paint.
 * initPaints converts the text sizes from sp and the stroke and padding from dp into pixels.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 延时显示动画view
 * 
 */
public class FloatwindowGameDelayView extends View {
	private final Paint arcPaint = new Paint();
	private final Paint textPaint = new Paint();
	private Bitmap brokenNetBitmap;// 断网状态的bitmap
	private String valueText;// 数字
	private String unitText;// 单位
	/**
	 * With startAngle -180 and a sweep of 360, the ring is a full circle starting from the left.
	 */
	private final int startAngle = -180;// 开始的角度
	private int sweepAngle;// 要画弧的角度
	/**
	 * Starts at 0, so a first setDealy(0) is ignored and the initial text stays.
	 */
	private int delay;// 延时的ping的值
	private int viewWidth;// view的宽度
	private int valueTextSize;// 数字字体的大小
	private int unitTextSize;// 单位字体的大小
	private int arcPadding;// 弧的padding值（就是离屏幕窗口距离）
	private RectF arcBounds;// 弧的边框
	private float textX; // 文本起始位置X坐标
	private float textY; // 文本起始位置Y坐标
	private int viewHeight; // 整个view的高
	private float unitX;// 单位起始位置X坐标
	private float unitY;// 单位起始位置Y坐标
	private boolean showValue;

	public FloatwindowGameDelayView(Context context) {
		super(context);
		valueText = "838";
		unitText = "ms";
		valueTextSize = 18;
		unitTextSize = 12;
		showValue = true;
		sweepAngle = 360;
		initPaints();
	}

	public FloatwindowGameDelayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		valueText = "838";
		unitText = "ms";
		valueTextSize = 18;
		unitTextSize = 12;
		showValue = true;
		sweepAngle = 360;
		initPaints();
	}

	public FloatwindowGameDelayView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		valueText = "838";
		unitText = "ms";
		valueTextSize = 18;
		unitTextSize = 12;
		showValue = true;
		sweepAngle = 360;
		initPaints();
	}

	/**
	 * 初始化画笔工具类
	 */
	private void initPaints() {
		arcPaint.setColor(Color.BLUE);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setAntiAlias(true);// 抗锯齿
		int strokeWidth = UIUtils.dipToPixels(getContext(), 3);
		arcPaint.setStrokeWidth(strokeWidth);
		textPaint.setColor(this.getResources().getColor(R.color.color_wsds_9));
		textPaint.setAntiAlias(true);// 抗锯齿
		// valueTextSize and unitTextSize hold sp values before this point and pixels after it, so
		// this conversion must run only once per instance; each constructor calls it exactly once.
		valueTextSize = UIUtils.spToPixels(getContext(), valueTextSize);
		unitTextSize = UIUtils.spToPixels(getContext(), unitTextSize);
		arcPadding = UIUtils.dipToPixels(getContext(), 4);
	}

	/**
	 * 测量控件大小
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateLayout();
		invalidate();
	}

	/**
	 * 更新尺寸、弧的边框和断网图片
	 */
	private void updateLayout() {
		viewWidth = this.getMeasuredWidth();
		viewHeight = this.getMeasuredHeight();
		arcBounds = new RectF(arcPadding, arcPadding, viewWidth - arcPadding,
				viewHeight - arcPadding);
		// onDraw depends on this having run, because arcBounds and brokenNetBitmap are set only
		// here.
		brokenNetBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.suspension_window_broken_network);

	}

	/**
	 * 画自定义view
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 画一个弧
		canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
		if (showValue) {
			// A one-character value shares a baseline with its unit, and the pair is centred as
			// one block with 1 dp between them; longer values put the unit on a second line below.
			if (valueText.length() == 1) {
				int add = UIUtils.dipToPixels(getContext(), 1);
				// 画数字
				textPaint.setTextSize(valueTextSize);
				float measureText = textPaint.measureText(valueText);
				// 画单位
				textPaint.setTextSize(unitTextSize);
				unitX = textPaint.measureText(unitText);
				float totalWidth = measureText + unitX + add;
				textX = centerOffset(viewWidth, totalWidth);
				unitX = textX + measureText + add;
				// Baseline at half the height plus half the value text size, which roughly centres
				// the digits vertically.
				textY = (viewHeight + valueTextSize) / 2f;
				unitY = textY;
				textPaint.setTextSize(valueTextSize);
				canvas.drawText(valueText, textX, textY, textPaint);
				textPaint.setTextSize(unitTextSize);
				canvas.drawText(unitText, unitX, unitY, textPaint);
			} else {
				// 画数字
				textY = UIUtils.dipToPixels(getContext(), 3) + viewHeight / 2;
				unitY = textY + unitTextSize;
				textPaint.setTextSize(valueTextSize);
				float measureText = textPaint.measureText(valueText);
				textX = centerOffset(viewWidth, measureText);
				canvas.drawText(valueText, textX, textY, textPaint);

				// 画单位
				textPaint.setTextSize(unitTextSize);
				measureText = textPaint.measureText(unitText);
				unitX = centerOffset(viewWidth, measureText);
				canvas.drawText(unitText, unitX, unitY, textPaint);
			}

		} else {
			// 画中间小图标
			float brokenX = centerOffset(viewWidth, brokenNetBitmap.getWidth());
			float brokenY = centerOffset(viewHeight,
					brokenNetBitmap.getHeight());
			canvas.drawBitmap(brokenNetBitmap, brokenX, brokenY, arcPaint);
		}
	}

	/**
	 * 计算起始点偏移值 居中计算，原点x = (view宽-字体宽)/2 居中计算：控件大小/2： 500/2=250 字体大小/2：
	 * 100/2=50 250-50=200
	 */
	private float centerOffset(int widget, float fontSize) {
		return (widget - fontSize) / 2f;
	}

	/**
	 * 向外暴露的方法 传入int类型p值
	 * 
	 * @param dealy
	 *            ping的值
	 */
	public void setDealy(int dealy) {
		// Equal values return early, so style and text are rebuilt only when the delay changes.
		if (dealy != delay) {
			delay = dealy;
			// 根据ping的值设置显示
			setResurceStyle(dealy);
			invalidate();
		}
	}

	/**
	 * 根据传入的值更改资源样式的方法
	 */
	private void setResurceStyle(int p) {
		// Ranges: negative shows the bitmap in red; 0 to 499 shows milliseconds; 500 to 999 shows
		// milliseconds and 1000 shows 1 s, both in yellow; above 1000 shows seconds in red. Each
		// branch sets colour and background together.
		showValue = true;
		if (p < 0)
		// ping的值为负数，表示断网
		{
			// Only showValue changes here, so valueText and unitText keep their last values for
			// when a non-negative delay arrives.
			showValue = false;
			setRedStyle();
			return;
		}
		if (p < 500)
		// 如果ping的值小于500，显示 单位：xxxms样式
		{
			// 弧的颜色
			arcPaint.setColor(getResources().getColor(R.color.color_wsds_30));
			// 背景色
			this.setBackgroundResource(R.drawable.selector_suspension_window_bg);
			setms(p);
		} else if (p <= 1000)
		// 黄色状态 ，显示 xxxms 或 1s 样式
		{
			// 黄色
			arcPaint.setColor(getResources().getColor(R.color.color_wsds_22));
			// 背景色
			this.setBackgroundResource(
					R.drawable.selector_suspension_window_bg_yellow);
			if (p < 1000)
				setms(p);
			else {
				valueText = "1";
				unitText = "s";
			}

		} else {
			if (p < 2000)
			// 显示 x.xs 样式
			{
				// For example, 1500 becomes 1500 / 1000f = 1.5, which is passed to the formatter
				// with one decimal place.
				valueText = StringUtils.foramtNumber(p / 1000f, 1);
			} else if (p == 2000)
				valueText = "2";
			else {
				// Any delay above 2000 shows the fixed text ">2" with unit s.
				valueText = ">2";
			}
			unitText = "s";
			// 红色
			setRedStyle();
		}

	}

	/**
	 * 设置信号差样式
	 */
	private void setRedStyle() {
		// 红色
		arcPaint.setColor(getResources().getColor(R.color.color_wsds_21));
		// 背景色
		this.setBackgroundResource(R.drawable.selector_suspension_window_bg_red);

	}

	/**
	 * 设置毫秒单位
	 */
	private void setms(int p) {
		valueText = String.valueOf(p);
		unitText = "ms";
	}
}
