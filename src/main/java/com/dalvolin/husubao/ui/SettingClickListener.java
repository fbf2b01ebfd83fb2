/*
 * Passes clicks on a settings dialog's buttons to the owning SettingChangeListener's
 * onConfirmResult, with the dialog and the index of the pressed button.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;

/**
 * 对话框点击事件监听
 */
class SettingClickListener implements DialogInterface.OnClickListener {

    final Setting.SettingChangeListener owner;

    SettingClickListener(Setting.SettingChangeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.onConfirmResult(dialog, which);
    }
}
