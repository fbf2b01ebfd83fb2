/*
 * Tap handler for the floating window's VPN switch; every tap asks the owning panel to show its
 * close button.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.ui.view.FloatwindowVpnSwitchView;

/**
 * 悬浮窗点击事件处理程序
 *
 */
class FloatwindowTapListener implements FloatwindowVpnSwitchView.TapListener {
	final FloatWindow.VpnSwitchPanel floatWindow;

	FloatwindowTapListener(FloatWindow.VpnSwitchPanel floatWindow) {
		this.floatWindow = floatWindow;
	}

	@Override
	public void onVpnSwitchTap() {
		this.floatWindow.showCloseButton();
	}
}
