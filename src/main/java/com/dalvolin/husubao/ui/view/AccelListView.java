/*
 * Stacks three children (a resting image, a footer inflated from a layout and a ListView) in one
 * container whose layout depends on whether the list given to setData is empty. onMeasure measures
 * every visible child against the container's own specs and sizes the container to its largest
 * child. onLayout then either centres the resting image with the footer pinned to the bottom, or
 * fills the container with the list and places the footer under it. setData only swaps the list
 * reference, so the new arrangement appears at the next layout pass.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AccelApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 加速交互界面，包括：休息中的图片、应用列表、列表的footer
 * 
 * @ClassName: AccelListView
 * 
 */
public class AccelListView extends ViewGroup {
	/**
	 * Only its size is read here, and an empty list selects the resting layout; setData never
	 * replaces it with null.
	 */
	private List<AccelApp> dataList = new ArrayList<>();
	private ListView listView;
	private View footerView;
	private ImageView restImage;

	public AccelListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		restImage = new ImageView(getContext());
		restImage.setImageResource(R.drawable.speed_rest);
		// Every child gets MarginLayoutParams built from the container's own attributes, which
		// measureChildWithMargins in onMeasure relies on.
		MarginLayoutParams restLp = new MarginLayoutParams(getContext(), attrs);
		addView(restImage, restLp);

		footerView = inflate(getContext(), R.layout.accel_footer, null);
		MarginLayoutParams footerLp = new MarginLayoutParams(getContext(), attrs);
		addView(footerView, footerLp);

		listView = new ListView(getContext(), attrs, R.style.app_list_style);
		MarginLayoutParams listViewLp = new MarginLayoutParams(getContext(), attrs);
		addView(listView, listViewLp);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		// Each branch positions only some of the children: this one skips the list and the other
		// skips the resting image. Example: a 1080x1920 container with a 400x300 image puts the
		// image at (340, 810)-(740, 1110).
		if (dataList.size() <= 0) {
			int childLeft = width / 2;
			int childTop = height / 2;

			int px = restImage.getMeasuredWidth() / 2;
			int py = restImage.getMeasuredHeight() / 2;

			int startX = childLeft - px;
			int startY = childTop - py;
			int endX = childLeft + px;
			int endY = childTop + py;
			restImage.layout(startX, startY, endX, endY);
			footerView
					.layout(0, height - footerView.getMeasuredHeight(), width, height);
		} else {
			// The list takes the whole container. The footer goes right below the list's measured
			// height, or is pinned to the bottom once that height passes the container's.
			listView.layout(0, 0, width, height);
			int listViewMeasureHeight = listView.getMeasuredHeight();
			// 布局完listview到container中，如果footer超过范围，就补到底部，不超过，就放在主视图的下面。
			if (listViewMeasureHeight > height) {
				footerView.layout(0,
						height - footerView.getMeasuredHeight(), width,
						height);
			} else {
				footerView.layout(0, listViewMeasureHeight, width,
						listViewMeasureHeight + footerView.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();// 获取容器中的子view数量
		int maxWidth = 0;
		int maxHeight = 0;
		int childState = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Each child is measured against the container's full specs with no space used, so
				// the children overlap rather than stack, and the container grows to its largest
				// child.
				measureChildWithMargins(child, widthMeasureSpec, 0,
						heightMeasureSpec, 0);
				maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
				maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
				childState = combineMeasuredStates(childState,
						child.getMeasuredState());
			}
		}
		// Check against our minimum height and width
		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
		maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

		setMeasuredDimension(
				resolveSizeAndState(maxWidth, widthMeasureSpec, childState),
				resolveSizeAndState(maxHeight, heightMeasureSpec,
						childState << MEASURED_HEIGHT_STATE_SHIFT));

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * 设置列表数据。
	 * 列表为空时，休息图标绘制在中间，footer固定在底边；
	 * 列表有数据时，footer放在列表下面，放不下时放在底部。
	 * 
	 * @param dataList 为null时保留原有数据
	 */
	public void setData(List<AccelApp> dataList) {
		if (dataList != null) {
			this.dataList = dataList;
		}
	}
}
