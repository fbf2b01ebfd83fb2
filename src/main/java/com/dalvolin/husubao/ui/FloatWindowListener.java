/*
 * When the FloatWindow's latency display reports a reset, refreshes the close button on that
 * window's switch panel.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.ui.view.LatencyDisplay;

class FloatWindowListener implements LatencyDisplay.ResetListener {

    final FloatWindow owner;

    FloatWindowListener(FloatWindow vpnChartSwitchView) {
        this.owner = vpnChartSwitchView;
    }

    @Override
    public void onReset() {
        // Reads the panel straight from the owner's field, so the panel must exist before any
        // reset is reported.
        owner.vpnSwitchPanel.refreshCloseButton();
    }
}
