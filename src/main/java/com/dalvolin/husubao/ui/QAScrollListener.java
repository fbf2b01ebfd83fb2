/*
 * Touch listener for the QA question screen that logs a Umeng scroll_QA event each time a touch
 * ends on the view.
 */
package com.dalvolin.husubao.ui;

import android.view.MotionEvent;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

class QAScrollListener extends Object implements View.OnTouchListener {

    final QAQuestion qaActivity;

    QAScrollListener(QAQuestion qaActivity) {
        super();
        this.qaActivity = qaActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MobclickAgent.onEvent(qaActivity, "scroll_QA");
        }
        // Returning false leaves the touch unconsumed, so the view still handles and scrolls as
        // usual.
        return false;
    }

}
