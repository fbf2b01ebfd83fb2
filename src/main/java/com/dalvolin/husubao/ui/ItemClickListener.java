/*
 * Records one fixed user-action value whenever an item in the SpareTraffic screen's list is
 * clicked. The clicked position and id are not used.
 */
package com.dalvolin.husubao.ui;

import android.view.View;
import android.widget.AdapterView;

import com.dalvolin.husubao.upload.UserActionManager;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final SpareTraffic owner;

    ItemClickListener(SpareTraffic owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserActionManager.INSTANCE.recordValue(27, 12);
    }
}
