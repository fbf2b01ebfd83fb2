package com.dalvolin.husubao.ui.view;

import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow;
import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow.ToggleHandleView;

/**
 * 恢复测速Hover功能开关
 */
class PanelResetListener implements ToggleHandleView.Callback {

	final DelayFloatWindow owner;

	PanelResetListener(DelayFloatWindow owner) {
		this.owner = owner;
	}

	/**
	 * Restores the toggle, dismisses the dialog, then removes the tip layer.
	 */
	@Override
	public void reset() {
		owner.toggleView.restore();
		owner.dialogWindow.dismiss();
		owner.drawTipLayer(false);
	}
}
