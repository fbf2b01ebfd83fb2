/*
 * Routes clicks on the delay window dialog's buttons by view id: the confirm button calls confirm,
 * the cancel button calls cancel, and any other id is ignored.
 */
package com.dalvolin.husubao.ui.view;

import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow.DelayDialogWindow;

/**
 * 测速悬浮窗积极按钮点击处理
 */
class ConfirmCancelClickListener implements View.OnClickListener {

	final DelayDialogWindow listener;

	ConfirmCancelClickListener(DelayDialogWindow listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_confirm: // 确定
			listener.confirm();
			break;
		case R.id.button_cancel: // 取消
			listener.cancel();
			break;
		default:
			break;
		}
	}
}
