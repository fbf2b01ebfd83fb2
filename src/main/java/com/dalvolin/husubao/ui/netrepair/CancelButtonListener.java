/*
 * Cancel-button handler for the repair page: notifies the fragment's switch listener, if set, with
 * false, then stops the repair through the fragment.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.view.View;

/*package*/ class CancelButtonListener implements View.OnClickListener {

    final NetRepairFragment fragment;

    CancelButtonListener(NetRepairFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View button) {
        if (fragment.callback != null) {
            fragment.callback.onPageSwitch(fragment, false);
        }
        fragment.stopRepairing();
    }
}
