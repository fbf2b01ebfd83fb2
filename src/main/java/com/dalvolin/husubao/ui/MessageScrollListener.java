package com.dalvolin.husubao.ui;

import android.widget.AbsListView;

import com.umeng.analytics.MobclickAgent;

class MessageScrollListener implements AbsListView.OnScrollListener {

    final InformationCenter owner;

    MessageScrollListener(InformationCenter owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Logged once when the scroll comes to rest, as the other list screens do.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            MobclickAgent.onEvent(owner, "scroll_message");
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
