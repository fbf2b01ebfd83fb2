/*
 * Decides what the page's main button does from the page state. When ready, it accelerates at once
 * if the VPN service is running, and otherwise shows the VPN prompt first. When finished, it marks
 * the VPN as opened and closes the page.
 */
package com.dalvolin.husubao.ui.accel;

import android.view.View;

import com.dalvolin.husubao.service.HuDalvoLinService;

class VpnButtonClickListener implements View.OnClickListener {

    private final AccelSecondPageActivity activity;

    VpnButtonClickListener(AccelSecondPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The Detecting state has no case, so clicks in that phase are ignored, and the button is
        // disabled then anyway.
        switch (activity.state) {
            case PromptTurningOn:
                if (HuDalvoLinService.isRunning()) {
                    activity.startAccel();
                } else {
                    activity.showVpnPrompt();
                }
                break;
            case CompleteTurningOn:
                // Setting the extra to true before finish is what lets the caller see that
                // acceleration completed.
                activity.getIntent().putExtra("vpnOpend", true);
                activity.finish();
                break;
        }
    }
}
