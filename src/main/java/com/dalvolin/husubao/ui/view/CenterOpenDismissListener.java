package com.dalvolin.husubao.ui.view;

import android.content.DialogInterface;

import com.dalvolin.husubao.ui.dialog.SuperModeDialog;

/**
 * 对话框取消时的响应器
 */
class CenterOpenDismissListener implements SuperModeDialog.RejectListener {

    final CenterOpenView.VpnOpenedState target;

    CenterOpenDismissListener(CenterOpenView.VpnOpenedState state) {
        this.target = state;
    }

    @Override
    public void onReject(DialogInterface dialog) {
        // The flag is cleared first, then the same state is set back on the view.
        this.target.dialogShown = false;
        this.target.owner.setState(this.target);
    }

}
