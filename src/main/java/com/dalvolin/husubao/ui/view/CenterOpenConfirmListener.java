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
        // A new StartingState (the rocket launch) is set on the view, and the flag is cleared only
        // after that call returns.
        this.target.owner.setState(this.target.owner.new StartingState());
        this.target.dialogShown = false;
    }

}
