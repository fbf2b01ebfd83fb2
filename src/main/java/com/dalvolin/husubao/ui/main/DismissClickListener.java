/*
 * Closes the confirm dialog on either button, whether the positive or the negative one was
 * pressed.
 */
package com.dalvolin.husubao.ui.main;

import com.dalvolin.husubao.ui.view.ConfirmDialog;

/**
 * 显示对话框后，点击任何按钮，都可关闭对话框
 */
class DismissClickListener implements ConfirmDialog.OnDialogClickListener {


    @Override
    public void onClick(ConfirmDialog dialog, boolean isPositive) {
        dialog.dismiss();
    }
}
