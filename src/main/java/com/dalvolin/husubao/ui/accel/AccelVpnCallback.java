/*
 * Connects the VPN start flow back to the acceleration page. When the base class calls clearRef,
 * acceleration starts on the page, and cancellation does nothing.
 */
package com.dalvolin.husubao.ui.accel;

import com.dalvolin.husubao.ui.helper.VpnStarter;

class AccelVpnCallback extends VpnStarter {

    private final AccelSecondPageActivity activity;

    AccelVpnCallback(AccelSecondPageActivity activity, boolean showPromptIfNotPrepared) {
        super(showPromptIfNotPrepared);
        this.activity = activity;
    }

    @Override
    protected void onCancelled() {
        // Do nothing
    }

    @Override
    protected void clearRef() {
        activity.startAccel();
    }
}
