/*
 * Handles both ConfirmDialog buttons: it marks the dialog dismissed, dismisses it, then tells the
 * listener true only when the confirm button was clicked.
 */
package com.dalvolin.husubao.ui.view;

import android.view.View;

/**
 * 对话框按钮监听
 */
class DialogButtonListener implements View.OnClickListener {

	final ConfirmDialog owner;

	DialogButtonListener(ConfirmDialog dialog) {
		owner = dialog;
	}

	@Override
	public void onClick(View v) {
		owner.dismissed = true;
		boolean b = v.getId() == owner.confirmButton.getId();
		owner.dismiss();

		if(owner.listener != null){
			owner.listener.onClick(owner, b);
		}
	}
}
