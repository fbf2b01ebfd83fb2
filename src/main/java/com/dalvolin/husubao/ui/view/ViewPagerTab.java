/*
 * Lays out its first child as an indicator half the control's width at the left edge, and moves it
 * across by scrolling the group's content to follow a pager's position and offset.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ViewPagerTab extends ViewGroup {
    //Tab的个数
    private static final int TAB_COUNT = 2;
    //整个控件的宽度
    private int tabWidth;
    //整个控件的高度
    private int tabHeight;

    public ViewPagerTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            getChildAt(0).layout(0, 0, tabWidth / TAB_COUNT, tabHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.tabWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.tabHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    public void scrollForPosition(int position, float positionOffset) {
        // A negative scroll x shifts the child right: for tabWidth 1000, position 0 with offset
        // 0.5 gives -250, so the child shows from 250 to 750, and position 1 with offset 0 gives
        // -500.
        int scrollX = - position * tabWidth / ViewPagerTab.TAB_COUNT - Math.round(tabWidth * positionOffset / 2.0f);
        this.scrollTo(scrollX, 0);
    }
}
