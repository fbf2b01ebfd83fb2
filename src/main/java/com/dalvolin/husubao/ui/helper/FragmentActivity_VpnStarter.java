/*
 * Base activity that runs a VpnStarter and hands every activity result to the last starter it ran.
 */
package com.dalvolin.husubao.ui.helper;

import android.content.Intent;

import com.dalvolin.husubao.ui.BaseFragmentActivity;

public abstract class FragmentActivity_VpnStarter extends BaseFragmentActivity implements VpnStartCallback {

    private VpnStarter startVpn;

    @Override
    public boolean startVpn(VpnStarter vpnStarter) {
        // Kept because the consent result arrives later, through onActivityResult.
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
