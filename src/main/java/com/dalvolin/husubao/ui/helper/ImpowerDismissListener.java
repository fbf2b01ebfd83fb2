/*
 * Continues the VPN start once the help dialog closes by launching the stored system consent
 * intent, unless the owning activity is already finishing.
 */
package com.dalvolin.husubao.ui.helper;

import android.content.DialogInterface;

class ImpowerDismissListener implements DialogInterface.OnDismissListener {

    final VpnStarter.ImpowerDialog dialog;

    ImpowerDismissListener(VpnStarter.ImpowerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (!dialog.owner.isFinishing()) {
            dialog.owner.startActivityForResult(
                    dialog.outer.vpnIntent, VpnStarter.VPN_REQUEST_CODE);
        }
    }

}
