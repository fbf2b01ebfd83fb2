/*
 * A RelativeLayout that turns a horizontal swipe into a menu open or close and animates its own
 * scroll with a Scroller that computeScroll advances each frame. onMeasure keeps the measured
 * width, and both the swipe threshold and the scroll distance are taken from it as fractions set
 * by ratio. setClosed stops swipes from being acted on, and the listener is told of each open or
 * close before scrolling starts.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class FlowedSwipView extends RelativeLayout {

	/**菜单状态改变时的监听*/
	public interface OnMenuChangedListener{
		void onMenuChanged(boolean open);
	}

	/**当前上下文环境*/
	private Context context;
	/**滚动类*/
	private Scroller scroller;
	/**按下时的x坐标*/
	private float downX;
	/**显示的菜单占屏幕的比例*/
	private float ratio = 0.4f;
	/**整个视图的宽度*/
	private int width;
	/**是否禁止滑动*/
	private boolean closed = false;
	/**菜单监听*/
	private OnMenuChangedListener listener;
	/**菜单是否打开**/
	private boolean opened = false;

	public FlowedSwipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		scroller = new Scroller(this.context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = View.MeasureSpec.getSize(widthMeasureSpec);
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, even while closed is set, because true is returned in all
		// cases.
		if (!closed) {
			float x = event.getX();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				break;
			case MotionEvent.ACTION_UP:
				int change = (int) (x - downX);
				// A swipe counts only past half the menu width; with width 1080 and ratio 0.4 that
				// is 216 px. A swipe to the right opens and a swipe to the left closes.
				if (Math.abs(change) > width * ratio / 2f) {
					if (change > 0) {
						openMenu();
					} else {
						closeMenu();
					}
				}
				break;
			}
		}
		return true;
	}


	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**打开菜单*/
	public void openMenu() {
		opened = true;
		int pix = (int) (width * ratio);
		if(listener != null){
			listener.onMenuChanged(opened);
		}
		invalidate();
		// The view jumps to pix, and the scroller then runs back by -pix to 0 over 600 ms.
		scrollTo(pix, 0);
		scroller.startScroll(getScrollX(), 0, 0 - pix, 0, 600);
		invalidate();
	}

	/**关闭菜单*/
	public void closeMenu() {
		opened = false;
		int pix = (int) (width * ratio);
		if(listener != null){
			listener.onMenuChanged(opened);
		}
		invalidate();
		// Mirrors openMenu: jumps to -pix and animates back to 0.
		scrollTo(0 - pix, 0);
		scroller.startScroll(getScrollX(), 0, pix, 0, 600);
		invalidate();
	}
	
	/**
	 * 设置菜单状态改变的监听
	 * @param listener
	 */
	public void setOnMenuChangedListener(OnMenuChangedListener listener){
		this.listener = listener;
	}
}
