/*
 * Handles the buttons of the WAP access-point warning dialog. Each click is logged to both the
 * user-action recorder and analytics; then the positive button opens the system APN settings,
 * while any other button retries the permission request on the owning starter.
 */
package com.dalvolin.husubao.ui.helper;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

class ApnSettingsListener implements DialogInterface.OnClickListener {

    final VpnStarter vpnStarter;

    ApnSettingsListener(VpnStarter vpnStarter) {
        this.vpnStarter = vpnStarter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean result = (which == DialogInterface.BUTTON_POSITIVE);
        UserActionManager.INSTANCE.recordEvent(28, 18, result ? "去设置" : "开启");
        MobclickAgent.onEvent(vpnStarter.activity, "dialog_vpn_rejected_apn", result ? "setting" : "start");
        if (result) {
            Intent intent = new Intent("android.settings.APN_SETTINGS");
            vpnStarter.activity.startActivity(intent);
        } else {
            vpnStarter.requestPermission();
        }
    }

}
