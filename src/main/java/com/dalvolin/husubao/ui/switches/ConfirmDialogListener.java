/*
 * Turns both ways a ConfirmDialog can end into one yes/no answer for a NetworkRepair. A button
 * click passes its ok flag on, and a cancel passes false, so onUserChoice is called for either
 * outcome.
 */
package com.dalvolin.husubao.ui.switches;

import android.content.DialogInterface;

import com.dalvolin.husubao.repair.NetworkRepair;
import com.dalvolin.husubao.ui.view.ConfirmDialog;

/**
 * 将ConfirmDialog的用户选择转交给NetworkRepair，取消对话框视为否
 */
public class ConfirmDialogListener implements
		DialogInterface.OnCancelListener,
		ConfirmDialog.OnDialogClickListener {

	private final NetworkRepair callback;

	/**
	 * 创建本类的对象
	 * @param callback 对应的NetworkRepair对象
	 */
	public ConfirmDialogListener(NetworkRepair callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(ConfirmDialog dialog, boolean ok) {
		this.callback.onUserChoice(ok);
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Cancelling gives no choice, so it is reported as a refusal.
		this.callback.onUserChoice(false);
	}
}
