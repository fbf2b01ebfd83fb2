/*
 * Sends an analytics event each time the SpareTraffic list stops scrolling. Per-frame scroll
 * callbacks do nothing.
 */
package com.dalvolin.husubao.ui;

import android.widget.AbsListView;

import com.umeng.analytics.MobclickAgent;

class ScrollListener implements AbsListView.OnScrollListener {

    final SpareTraffic owner;

    ScrollListener(SpareTraffic owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the change to the idle state counts, so one fling or drag logs a single event
        // rather than one per frame.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            MobclickAgent.onEvent(owner, "scroll_datasave");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
