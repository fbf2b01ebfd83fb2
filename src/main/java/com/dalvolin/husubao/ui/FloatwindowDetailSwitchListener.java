/*
 * Click handler for the floating window's VPN switch. When the acceleration service is running, it
 * opens the acceleration detail screen from the window; otherwise it asks the owning panel to
 * start the VPN.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.accel.AccelDetail;
import com.dalvolin.husubao.ui.view.FloatwindowVpnSwitchView;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 悬浮窗加速详情页面开关切换事件处理程序
 *
 */
class FloatwindowDetailSwitchListener implements FloatwindowVpnSwitchView.ClickListener {
	final FloatWindow.VpnSwitchPanel floatWindow;

	FloatwindowDetailSwitchListener(FloatWindow.VpnSwitchPanel floatWindow) {
		this.floatWindow = floatWindow;
	}

	@Override
	public void onVpnSwitchClick() {
		if (HuDalvoLinService.isRunning()) {
			// 跳转到加速详情页面
			UIUtils.turnActivity(this.floatWindow.window, AccelDetail.class);
		} else {
			// The false argument is passed through to VpnSwitchPanel.startVpn unchanged.
			this.floatWindow.startVpn(false);
		}
	}
}
