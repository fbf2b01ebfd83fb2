/*
 * Switches the detail list to the total view when it is not already shown. It animates the list,
 * updates the mode, refreshes the rows and buttons, and reports the click.
 */
package com.dalvolin.husubao.ui.accel;

import android.view.View;

class ShowTotalClickListener implements View.OnClickListener {
    final AccelDetail detail;

    ShowTotalClickListener(AccelDetail accelDetail) {
        this.detail = accelDetail;
    }

    @Override
    public void onClick(View v) {
        // The mode check makes repeated taps on the current mode do nothing, so they never
        // re-animate or report again.
        if (detail.displayMode != AccelDetail.DisplayMode.showTotal) {
            detail.listView.startLayoutAnimation();
            detail.displayMode = AccelDetail.DisplayMode.showTotal;
            detail.refreshList();
            detail.updateModeButtons();
            detail.reportViewClick();
        }
    }

}
