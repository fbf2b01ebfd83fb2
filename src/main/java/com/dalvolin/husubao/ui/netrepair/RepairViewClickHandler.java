/*
 * Repair-view click handler: when the fragment allows repairs, it tells the switch listener, if
 * set, that the page is busy, then starts repairing; otherwise the click is ignored.
 */
package com.dalvolin.husubao.ui.netrepair;

import com.dalvolin.husubao.ui.view.NetRepairView;

/*package*/ class RepairViewClickHandler implements NetRepairView.ClickListener {

    final NetRepairFragment fragment;

    RepairViewClickHandler(NetRepairFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final NetRepairView view) {
        if (fragment.repairEnabled) {
            if (fragment.callback != null) {
                fragment.callback.onPageSwitch(fragment, true);
            }
            fragment.startRepairing();
        }
    }
}
