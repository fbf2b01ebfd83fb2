package com.dalvolin.husubao.ui;

import android.content.Intent;

import com.dalvolin.husubao.ui.helper.VpnStartCallback;
import com.dalvolin.husubao.ui.helper.VpnStarter;

/**
 * The Activity twin of FragmentActivity_VpnStarter: keeps the starter so the system consent
 * result, which arrives later through onActivityResult, can be forwarded to it.
 */
public abstract class Activity_VpnStarter extends BaseActivity implements VpnStartCallback {

    private VpnStarter startVpn;

    @Override
    public boolean startVpn(VpnStarter vpnStarter) {
        this.startVpn = vpnStarter;
        return this.startVpn.start4(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.startVpn != null) {
            this.startVpn.handleImpowerResult(requestCode, resultCode, data);
        }
    }
}
