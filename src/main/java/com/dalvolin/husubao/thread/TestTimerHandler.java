/*
 * Drives periodic re-testing for DelayTestManager. Each message re-arms the handler, reading the
 * owner's testTask, screenOff and lastResult to decide when to tick next and whether a
 * float-window ping is due.
 */
package com.dalvolin.husubao.thread;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.dalvolin.husubao.ui.view.FloatWindowController;

/**
 * Launch timer task after delay test
 */
class TestTimerHandler extends Handler {

    final DelayTestManager owner;

    TestTimerHandler(DelayTestManager owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {

        long delay;
        // While a test runs or the screen is off, the handler simply waits another 30 s.
        if (this.owner.testTask == null && !this.owner.screenOff) {
            long startTime = this.owner.lastResult.request.startTimeMs;
            long now = SystemClock.elapsedRealtime();
            long span = now - startTime;
            if (span < 30000L) {
                // For example, if the last result was 10 s ago, the next tick comes in 20 s.
                delay = 30000L - span;
            } else {
                // More than 2 mins since the last test and the float window is showing: trigger ping
                if (span >= 120000) {
                    if (FloatWindowController.INSTANCE.isShowing()) {
                        this.owner.startTest(DelayTestManager.TestCause.SmallFloatWindowVisible);
                    }
                }
                delay = 30000L;
            }
        } else {
            delay = 30000L;
        }

        removeCallbacksAndMessages(null);
        sendEmptyMessageDelayed(1, delay);
    }

}
