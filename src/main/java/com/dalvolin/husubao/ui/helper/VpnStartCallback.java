/*
 * Lets an activity run a VpnStarter and return whether the consent flow began.
 */
package com.dalvolin.husubao.ui.helper;

public interface VpnStartCallback {
    public boolean startVpn(VpnStarter vpnStarter);
}
