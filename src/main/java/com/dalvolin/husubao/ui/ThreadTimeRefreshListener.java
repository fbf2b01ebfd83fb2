/*
 * Starts a new dump on the ThreadTimeActivity when its refresh button is clicked. A click from a
 * view with any other id does nothing.
 */
package com.dalvolin.husubao.ui;

import android.view.View;

import com.dalvolin.husubao.R;

class ThreadTimeRefreshListener implements View.OnClickListener {

    final ThreadTimeActivity owner;

    ThreadTimeRefreshListener(ThreadTimeActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_thread_time_refresh:
                this.owner.startDump();
                break;
            default:
                break;
        }
    }
}
