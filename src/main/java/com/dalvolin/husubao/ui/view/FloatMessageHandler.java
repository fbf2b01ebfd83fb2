/*
 * Dispatches numbered messages to the float window controller. Messages 0 and 1 report that home
 * was shown or hidden, and 3 and 4 show or hide the delay window only if it is added. Message 2
 * carries a package name in obj. For that package, the main window is updated first, then the
 * delay window and the VPN flag.
 */
package com.dalvolin.husubao.ui.view;

import android.os.Handler;
import android.os.Message;

import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.thread.VpnLooperThread;

class FloatMessageHandler extends Handler {

	final FloatWindowController host;

	FloatMessageHandler(FloatWindowController controller) {
		this.host = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			host.onHomeShown();
			break;
		case 1:
			host.onHomeHidden();
			break;
		case 2:
			// obj must be non-null here; its toString is used as the package name.
			String packageName = msg.obj.toString();
			handleStatus(packageName);
			break;
		case 3:
			if (host.delayWindow.added) {
				host.delayWindow.show();
			}
			break;
		case 4:
			if (host.delayWindow.added) {
				host.delayWindow.hide();
			}
			break;
		default:
			break;
		}
	}

	private void handleStatus(String packageName) {

		handleNetStatus(packageName);

		handleVpnStatus(packageName);

	}

	private void handleVpnStatus(String packageName) {
		// vpn状态判断
		if (host.delayWindow.isHomeApp(packageName)) {
			// enabledFlag guards the call, so repeated home-package messages invoke enableFlag16
			// only on the first while the flag stays true.
			if (!host.delayWindow.enabledFlag) {
				host.delayWindow.enabledFlag = true;
				VpnLooperThread.enableFlag16();
			}
		} else {
			if (!host.delayWindow.isGameApp(packageName)) {
				if (host.delayWindow.added) {
					host.delayWindow.hide();
				} else {
					host.delayWindow.showDelay();
				}
			}
		}
	}

	private void handleNetStatus(String packageName) {
		// 网络悬浮窗状态处理
		if (FloatWindowManager.isShowing() || AppSettings.getInstance().isShowFloatWindow()) {
			boolean isHomeApp = host.mainWindow.isHomeApp(packageName);
			if (isHomeApp) {
				if (!host.mainWindow.added) {
					host.mainWindow.show();
				}
			} else {
				if (!isHomeApp) {
					host.mainWindow.hide();
				}
			}
		} else {
			if (host.mainWindow.added) {
				host.mainWindow.hide();
			}
		}
	}

}
