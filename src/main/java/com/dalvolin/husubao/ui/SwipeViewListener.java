/*
 * Passes the menu state of the FlowedSwipView to the SpareTraffic screen inverted, so an open menu
 * calls switchMonth(false) and a closed one switchMonth(true).
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.ui.view.FlowedSwipView;

class SwipeViewListener implements FlowedSwipView.OnMenuChangedListener {

    final SpareTraffic owner;

    SwipeViewListener(SpareTraffic owner) {
        this.owner = owner;
    }

    @Override
    public void onMenuChanged(boolean open) {
        owner.switchMonth(!open);
    }
}
