/*
 * Handles the buttons of the dialog shown before a speed test. The positive button stores the
 * current elapsed time in FragmentSpeedTest.lastTestElapsed and switches the fragment to a new
 * RunningStage. Any other button sends the network-check stage back to idle.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * 对话框按钮的监听器：确认则切换到测速状态，否则回退
 *
 */
class DialogConfirmListener implements DialogInterface.OnClickListener {

    final FragmentSpeedTest.NetworkCheckStage controller;

    DialogConfirmListener(FragmentSpeedTest.NetworkCheckStage controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            FragmentSpeedTest.lastTestElapsed = SystemClock.elapsedRealtime();
            // RunningStage is an inner class, so it has to be created through the fragment
            // instance.
            FragmentSpeedTest.RunningStage stage = controller.fragment.new RunningStage();
            controller.fragment.switchState(stage);
        } else {
            controller.returnToIdle();
        }
    }
}
