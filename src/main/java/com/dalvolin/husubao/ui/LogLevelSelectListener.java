/*
 * Applies the level picked in the debug screen's spinner. The zero-based spinner position plus one
 * is stored as the speed mode and sent to the native layer as the log level.
 */
package com.dalvolin.husubao.ui;

import android.view.View;
import android.widget.AdapterView;

import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.utils.VPNJni;

class LogLevelSelectListener implements AdapterView.OnItemSelectedListener {

    final Debug owner;

    LogLevelSelectListener(Debug owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        // Position 0 becomes 1, position 2 becomes 3. The same number goes to both the stored
        // setting and the native call.
        AppSettings.getInstance().setSpeedMode(position + 1);
        VPNJni.setLogLevel(position + 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
