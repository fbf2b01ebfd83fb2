package com.dalvolin.husubao.ui.view;

import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow;

/**
 * 测速悬浮窗关闭按钮监听
 */
class CloseClickListener implements View.OnClickListener {

	final DelayFloatWindow owner;

	CloseClickListener(DelayFloatWindow owner) {
		this.owner = owner;
	}

	/**
	 * Only the close image reacts. Closing asks for confirmation in the delay window's dialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_close:
			close();
			break;
		default:
			break;
		}
	}

	/** 关闭测速 */
	private void close() {
		owner.dialogWindow.show();
	}
}
