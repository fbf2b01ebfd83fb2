/*
 * Handles the Wi-Fi hotspot warning dialog: logs which button was pressed to analytics and, for
 * the positive button, opens the system wireless settings. The other button only closes the dialog
 * and does not retry the start.
 */
package com.dalvolin.husubao.ui.helper;

import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.analytics.MobclickAgent;

class HotPointSettingsListener implements DialogInterface.OnClickListener {

    final VpnStarter vpnStarter;

    HotPointSettingsListener(VpnStarter vpnStarter) {
        this.vpnStarter = vpnStarter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean result = (which == DialogInterface.BUTTON_POSITIVE);
        MobclickAgent.onEvent(vpnStarter.activity, "dialog_vpn_rejected_mobileap", result ? "closeap" : "cancel");
        if (result) {
            Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
            vpnStarter.activity.startActivity(intent);
        }
    }

}
