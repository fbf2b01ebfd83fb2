/*
 * Closes the consent help dialog when its content view is tapped, which in turn fires its dismiss
 * listener.
 */
package com.dalvolin.husubao.ui.helper;

import android.view.View;

class ImpowerCloseListener implements View.OnClickListener {

    final VpnStarter.ImpowerDialog dialog;

    ImpowerCloseListener(VpnStarter.ImpowerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

}
