/*
 * When a settings dialog closes, sends the result to the owner's switchLogger, but only if the
 * dialog marked itself dismissed. Closing any other way triggers nothing.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;

import com.dalvolin.husubao.ui.view.ConfirmDialog;

/**
 * 对话框关闭时事件监听
 */
class SettingDismissListener implements DialogInterface.OnDismissListener {

    final Setting.SettingChangeListener owner;

    SettingDismissListener(Setting.SettingChangeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast assumes this listener is only attached to ConfirmDialog instances. Any other
        // dialog type throws ClassCastException here.
        ConfirmDialog confirmDialog = (ConfirmDialog)dialog;
        if (confirmDialog.dismissed) {
            owner.switchLogger.onClick(confirmDialog, true);
        }
    }
}
