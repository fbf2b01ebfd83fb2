/*
 * Lays out its children in one horizontal row and pages between them, placing the selected child
 * at a left margin that centres a square as tall as the first child. onMeasure computes that
 * margin, onLayout places the children and sets the drag limit, and touch handling drags the
 * content, then snaps to the chosen page with a Scroller that computeScroll animates frame by
 * frame. Page changes are reported to an OnScrollListener; setCurrentPosition either snaps at once
 * or waits for layout through OnLayoutListener.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvolin.husubao.utils.UIUtils;

public class PicCompressView extends ViewGroup {

	private int pageSpacing = 18;

	private int screenWidth = 0;

	private int leftMargin = 0;

	private Scroller scroller;

	private int currentPage;

	private int touchSlop;

	private int maxScrollX;

	private int downX;

	private int touchX;

	private OnScrollListener scrollListener;

	private boolean laidOut;

	interface OnLayoutListener {
		void onLayoutFinished();
	}

	final void setOnInflateFinishedListener(OnLayoutListener listener) {
		this.layoutListener = listener;
	}

	OnLayoutListener layoutListener;

	public PicCompressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gap between neighbouring children, converted from 18 dp to pixels.
		pageSpacing = UIUtils.dipToPixels(getContext(), 18);
		screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		scroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
	}

	public int getCurrentPage() {
		return currentPage;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = leftMargin;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			final int childWidth = childView.getMeasuredWidth();
			final int childHeight = childView.getMeasuredHeight();
			childView.layout(left, 0, left + childWidth, childHeight);
			left += childWidth + pageSpacing;
		}
		// Drag limit: the scroll offset that brings the third child's left edge to leftMargin.
		maxScrollX = getChildAt(2).getLeft() - leftMargin;
		laidOut = true;
		if (layoutListener != null) {
			layoutListener.onLayoutFinished();
		}
	}

	public interface OnScrollListener {
		void onPageSelected(int position);

		void onScrolled();
	}

	public void setOnScrollListener(OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			childView.measure(heightMeasureSpec, heightMeasureSpec);
		}
		View imageView = getChildAt(0);
		// The first child's measured height is used as its width: with a 1080 px screen and a 600
		// px child the margin is 240, centring a square child.
		leftMargin = (screenWidth - imageView.getMeasuredHeight()) / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean move = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			touchX = (int) event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A release within touchSlop of the down point changes no page, but onPageSelected
			// still fires with the current page; the scroll listener is called without a null
			// check, so it must be set before touches arrive.
			move = Math.abs(downX - event.getX()) > touchSlop;
			if (move) {
				// A finger moving left advances the page; the index is kept between 0 and the last
				// child.
				if (downX > event.getX()) {
					if (currentPage < getChildCount() - 1) {
						currentPage++;
					}
				} else {
					if (currentPage > 0) {
						currentPage--;
					}
				}
				smoothScrollToPage(300);
			}
			scrollListener.onPageSelected(currentPage);
			break;
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) event.getX();
			int delta = touchX - moveX;
			touchX = moveX;
			int destScrollX = getScrollX() + delta;
			// A drag that would scroll before the first child or past maxScrollX is dropped
			// entirely rather than clamped.
			if (destScrollX >= 0 && destScrollX <= maxScrollX) {
				scrollBy(delta, 0);
				scrollListener.onScrolled();
			}
			break;
		}
		return true;
	}

	final void smoothScrollToPage(int duration) {
		// The target scroll puts the current child's left edge at leftMargin, the same spot
		// onLayout gave the first child.
		int destX = getChildAt(currentPage).getLeft() - leftMargin;
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		scroller.startScroll(scrollX, 0, delta, 0, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame applies the Scroller's next position; invalidate keeps frames coming until
		// the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean isIntercept = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchX = (int) event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = Math.abs((int) (event.getX() - touchX));
			// Once horizontal movement passes touchSlop the gesture is taken from the children, so
			// smaller movements still reach them.
			if (deltaX > touchSlop) {
				isIntercept = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		return isIntercept || super.onInterceptTouchEvent(event);
	}

	public void setCurrentPosition(int position) {
		currentPage = position;
		// Before the first layout child positions are unknown, so the scroll is handed to a
		// PicCompressListener that onLayout invokes.
		if (laidOut) {
			smoothScrollToPage(300);
		} else {
			setOnInflateFinishedListener(new PicCompressListener(this));
		}
	}

}
