/*
 * Prints a line when the EventBus reports the VPN connecting or disconnecting. The single instance
 * registers itself with the bus in its constructor, which runs when the class is first
 * initialized; other event types and other observables are ignored.
 */
package com.dalvolin.husubao.thread;

import com.dalvolin.husubao.data.EventBus;

import java.util.Observable;
import java.util.Observer;

/**
 *@brief: 加速器VPN状态切换观察者
 **/
public class VpnStateObserver implements Observer {

    public static VpnStateObserver INSTANCE = new VpnStateObserver();
    private VpnStateObserver() {
        EventBus.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (EventBus.isBus(observable)) {
            switch ((EventBus.EventType) data) {
                case VpnConnected: {
                    System.out.println("vpnConnected ... ...");
                } break;
                case VpnDisconnected: {
                    System.out.println("vpnDisconnected ... ...");
                } break;
                default: {

                } break;
            }
        }
    }

}
