/*
 * Returns the network-check stage to idle when its dialog is cancelled, such as by the back key,
 * rather than closed by a button.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.content.DialogInterface;

/**
 * 对话框被用户取消时的监听器
 *
 */
class DialogCancelListener implements DialogInterface.OnCancelListener {

    final FragmentSpeedTest.NetworkCheckStage controller;

    DialogCancelListener(FragmentSpeedTest.NetworkCheckStage controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        controller.returnToIdle();
    }
}
