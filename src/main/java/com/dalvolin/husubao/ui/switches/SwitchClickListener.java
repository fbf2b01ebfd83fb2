/*
 * Handles the answer from a setting switch's ConfirmDialog, picking the setting by the dialog's
 * trimmed title. On yes, the linked Switch is shown as on and nothing else changes. On no, it is
 * shown as off, and for the VPN, boot, screen floating window and game floating window keys the
 * matching setting is turned off and analytics or user actions are recorded.
 */
package com.dalvolin.husubao.ui.switches;

import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.view.ConfirmDialog;
import com.dalvolin.husubao.ui.view.Switch;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置项的开关，用户选择“是否确认”的处理
 *
 */
public class SwitchClickListener implements ConfirmDialog.OnDialogClickListener {

	// 设置界面，各个Switch的标识
	public static final String KEY_POWER_CLOSE = "set_power_close";
	public static final String KEY_FLOATWINDOW_CLOSE ="set_floatwindow_close";
	public static final String KEY_VPN_CLOSE = "set_vpn_close";
	public static final String KEY_COMPRESS_CLOSE = "set_compress_close";
	
	public static final String KEY_SCREEN_FLOATWINDOW = "set_screen_floatwindow";//motion: 28, action: 10
	public static final String KEY_GAME_FLOATWINDOW = "set_game_floatwindow";//motion: 26, action: 17

	/**
	 * 关联的Switch控件
	 */
	private Switch switchView;


	public SwitchClickListener() {

	}

	public SwitchClickListener(Switch switchView) {
		this.switchView = switchView;
	}

	public void setSwitch(Switch switchView) {
		this.switchView = switchView;
	}

	@Override
	public void onClick(ConfirmDialog dialog, boolean ok) {
		dialog.dismissed = false;
		// The title is expected to hold one of the KEY_ constants, for example "set_vpn_close",
		// which selects the branch below; any other title only changes the switch style.
		String tag = dialog.getTitle().trim();
		String eventId = null;
		AppContext context = AppContext.getInstance();
		if (!ok) {
			if (switchView != null) {
				switchView.setCheckStyle(false);
			}
			if (SwitchClickListener.KEY_VPN_CLOSE.equals(tag)) {
				MobclickAgent.onEvent(context, "switch_vpnservice");
				HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.Manual);
			} else if (KEY_POWER_CLOSE.equals(tag)) {
				AppSettings.getInstance().setBoot(false);
				UserActionManager.INSTANCE.recordEvent(28, 7, ok ? "开启" : "关闭");
				eventId = "switch_autostart";
			} else if (KEY_SCREEN_FLOATWINDOW.equals(tag)) {
				AppSettings.getInstance().setShowFloatWindow(false);
				eventId = "switch_floating_window";
				UserActionManager.INSTANCE.recordValue(28, 10);
			} else if (KEY_GAME_FLOATWINDOW.equals(tag)) {
				AppSettings.getInstance().setShowFloatWindowGame(false);
				eventId = "switch_floating_window_game";
				UserActionManager.INSTANCE.recordValue(26, 17);
			}
		} else {
			if (switchView != null) {
				switchView.setCheckStyle(true);
			}
		}
		// Only the boot and the two floating-window branches set eventId. The VPN branch sends its
		// own event without the "off" value, so it is not sent again here.
		if (eventId != null) {
			MobclickAgent.onEvent(context, eventId, "off");
		}
	}

}
