package com.dalvolin.husubao.ui.view;

import android.content.DialogInterface;

import com.dalvolin.husubao.ui.dialog.SuperModeDialog;

/**
 * 对话框确认时的响应器
 */
class CenterOpenConfirmListener implements SuperModeDialog.AcceptListener {

    final CenterOpenView.VpnOpenedState target;

    CenterOpenConfirmListener(CenterOpenView.VpnOpenedState state) {
        this.target = state;
    }

    @Override
    public void onAccept(DialogInterface dialog) {
        // A new ConfirmedState built on the owner is passed on, and the flag is cleared only after
        // that call returns.
        CenterOpenView.access$13900(this.target.owner, this.target.owner.new ConfirmedState());
        this.target.dialogShown = false;
    }

}
