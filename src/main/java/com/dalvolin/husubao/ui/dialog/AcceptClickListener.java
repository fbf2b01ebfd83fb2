package com.dalvolin.husubao.ui.dialog;

import android.view.View;

import com.dalvolin.husubao.service.HuDalvoLinService;

/**
 * 确认按钮
 */
class AcceptClickListener implements View.OnClickListener {

    final SuperModeDialog dialog;

    AcceptClickListener(SuperModeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        boolean vpnRunning = HuDalvoLinService.isRunning();
        // Tracking and onAccept happen only while HuDalvoLinService reports running. Otherwise the
        // dialog closes with nothing recorded.
        if (vpnRunning) {
            this.dialog.trackResult("开启", "accept");
            this.dialog.acceptListener.onAccept(this.dialog);
        }
        this.dialog.dismiss();
    }

}
