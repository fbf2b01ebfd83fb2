/*
 * Handles the close button of a SuperModeDialog: it logs the reject choice, calls the dialog's
 * reject listener, then cancels the dialog.
 */
package com.dalvolin.husubao.ui.dialog;

import android.view.View;

/**
 * 功能：关闭按钮
 */
class RejectClickListener implements View.OnClickListener {
    final SuperModeDialog dialog;

    RejectClickListener(SuperModeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.trackResult("放弃", "reject");
        this.dialog.rejectListener.onReject(this.dialog);
        this.dialog.cancel();
    }
}
