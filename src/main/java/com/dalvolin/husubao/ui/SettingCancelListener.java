/*
 * Passes the cancel event of a settings dialog on to the owning SettingChangeListener's
 * onDismissed, so cancelling takes the same path as dismissing there.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;

/**
 * 对话框取消事件监听
 */
class SettingCancelListener implements  DialogInterface.OnCancelListener {

    final Setting.SettingChangeListener owner;

    SettingCancelListener(Setting.SettingChangeListener owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.onDismissed(dialog);
    }
}
