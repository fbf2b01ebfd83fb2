/*
 * Passes VPN state changes from the event bus to a timer: a VpnConnected event makes the owner
 * start ticking, VpnDisconnected makes it stop, and any other event or observable is ignored.
 */
package com.dalvolin.husubao.service;

import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.EventBus.EventType;

import java.util.Observable;
import java.util.Observer;

class EventObserver implements Observer {

    final ServiceTimer owner;

    EventObserver(ServiceTimer owner) {
        this.owner = owner;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (EventBus.isBus(o)) {
            switch ((EventType) arg) {
                case VpnConnected:
                    owner.startTicking();
                    break;
                case VpnDisconnected:
                    owner.stopTicking();
                    break;
                default:
                    break;
            }
        }
    }
}
