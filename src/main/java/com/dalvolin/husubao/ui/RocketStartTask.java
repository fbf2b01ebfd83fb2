/*
 * VpnStarter subclass that ties VPN start-up to the rocket dialog. Its clearRef hook readies the
 * launch, logs a Umeng event and advances the rocket view's phase. Its cancel hook closes the
 * small window and the dialog.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.helper.VpnStarter;
import com.umeng.analytics.MobclickAgent;

class RocketStartTask extends VpnStarter {

    final RocketDialog dialog;

    RocketStartTask(RocketDialog dialog, boolean all) {
        super(all);
        this.dialog = dialog;
    }

    @Override
    protected void clearRef() {
        dialog.prepareLaunch();
        MobclickAgent.onEvent(dialog, "click_vpnstart_serviceoff", "startup");
        dialog.rocketView.advancePhase();
    }

    @Override
    protected void onCancelled() {
        AppListController.getInstance().postSmallWindowClose();
        dialog.finish();
    }

}
