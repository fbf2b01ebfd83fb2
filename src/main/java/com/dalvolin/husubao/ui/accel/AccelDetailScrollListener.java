/*
 * Reports an analytics event each time the user's scrolling of the list comes to rest. Scroll
 * positions themselves are ignored.
 */
package com.dalvolin.husubao.ui.accel;

import android.widget.AbsListView;

import com.umeng.analytics.MobclickAgent;

class AccelDetailScrollListener implements AbsListView.OnScrollListener {

    final AccelDetail detail;

    AccelDetailScrollListener(AccelDetail accelDetail) {
        this.detail = accelDetail;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The event fires once per scroll gesture, when it settles to idle, not on every scroll
        // frame.
        if (scrollState == SCROLL_STATE_IDLE) {
            MobclickAgent.onEvent(detail.getApplicationContext(), "scroll_speedup");
        }
    }

    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
        // Do nothing
    }
}
