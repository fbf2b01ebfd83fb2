/*
 * Shows a 24 dp header placed just above the top edge over a body, and repeatedly slides the
 * header into view and back out by scrolling the group in small steps. startScroll begins the
 * cycle, and ScrollHandler messages drive scrollUp and scrollDown, each step scheduling the next
 * after stepDelay. onMeasure must run before scrolling because it sets the step size and delay,
 * and it expects at least two children.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dalvolin.husubao.utils.UIUtils;

public class MainTrafficGroup extends ViewGroup {
	public static final int SCROLL_DISTANCE = 300;
	/** 滚动动画的时长 */
	public static final int ANIMATION_DURATION = SCROLL_DISTANCE;
	/** 滚回去之前的延迟 */
	public static final int RESTART_DELAY = 2000;
	public static final int MAX_SCROLL_STEPS = 5;
	private View headerView;
	private View bodyView;
	private int headerHeight;
	/** 每一步滚动的距离 */
	private int scrollStep;
	/** 每一步滚动之间的延迟，在这之间需要刷新View */
	private int stepDelay;
	/** 滚动到现在是第几步了 */
	private int stepCount;

	private final ScrollHandler handler = new ScrollHandler(this);

	public MainTrafficGroup(Context context) {
		super(context);
		init();
	}

	public MainTrafficGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MainTrafficGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void scrollDown() {
		// The post-increment lets steps run while the count is 0 to 4, five steps of a fifth of
		// the header in all. After that the down phase stops.
		if (stepCount++ >= MAX_SCROLL_STEPS) {
			return;
		}
		scrollBy(0, scrollStep);
		invalidate();
		handler.sendEmptyMessageDelayed(ScrollHandler.MSG_SCROLL_DOWN, stepDelay);
	}

	private void scrollUp() {
		// After five upward steps the count restarts at 0 and the down phase is queued after
		// RESTART_DELAY, so the header stays shown for 2 s.
		if (stepCount++ >= MAX_SCROLL_STEPS) { // 已经滚到头，设定时间，开始滚动下滚操作
			stepCount = 0;
			handler.sendEmptyMessageDelayed(ScrollHandler.MSG_SCROLL_DOWN, RESTART_DELAY);
			return;
		}
		// A negative scroll moves the content down, pulling the header from above the top into
		// view.
		scrollBy(0, -scrollStep);
		invalidate();
		handler.sendEmptyMessageDelayed(ScrollHandler.MSG_SCROLL_UP, stepDelay);
	}

	private void init() {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// 利用这个方法，获得所有childview
		headerView = getChildAt(0);
		headerHeight = UIUtils.dipToPixels(getContext(), 24);
		headerView.measure(widthMeasureSpec, headerHeight);
		bodyView = getChildAt(1);
		bodyView.measure(widthMeasureSpec, UIUtils.dipToPixels(getContext(), 174));
		// Integer division: a 24 dp header at 2x density is 48 px, giving 9 px steps, so five
		// steps move 45 px; the delay is 300/5 = 60 ms.
		scrollStep = headerHeight / MAX_SCROLL_STEPS;
		stepDelay = ANIMATION_DURATION / MAX_SCROLL_STEPS;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The header sits entirely above the visible area until scrolling brings it in.
		headerView.layout(0, -headerHeight, r - l, 0);
		bodyView.layout(0, 0, r - l, b - t);
	}

	public void startScroll() {
		stepCount = 0;
		handler.sendEmptyMessage(ScrollHandler.MSG_SCROLL_UP);
	}

	private static final class ScrollHandler extends Handler {
		private final static int MSG_SCROLL_UP = 1;
		private final static int MSG_SCROLL_DOWN = 2;

		private MainTrafficGroup owner;

		public ScrollHandler(MainTrafficGroup owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCROLL_UP:
				owner.scrollUp();
				break;
			case MSG_SCROLL_DOWN:
				owner.scrollDown();
				break;
			}
		}

	}
}
