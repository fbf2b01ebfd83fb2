/*
 * Acts only on event bus notifications and reads data as an EventType. A VPN connection shows the
 * connected state, and a disconnection hides the delay window. A network change shows the
 * connected state only when the network is up.
 */
package com.dalvolin.husubao.ui.view;

import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.EventBus.EventType;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.view.FloatWindowController.DelayFloatWindow;

import java.util.Observable;
import java.util.Observer;

/** 观察VPN链接状态，并实时刷新显示状态 */
class VpnStateObserver implements Observer {

	final DelayFloatWindow owner;

	VpnStateObserver(DelayFloatWindow owner) {
		this.owner = owner;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (EventBus.isBus(observable)) {
			switch ((EventType) data) {
			case VpnConnected:
				owner.showVpnConnect(true);
				break;
			case VpnDisconnected:
				owner.hide();
				break;
			case NetChange:
				boolean isNetworkConnected = NetManager.instance.isNetworkConnected();
				owner.showVpnConnect(isNetworkConnected);
				break;
			default:
				break;
			}
		}
	}
}
