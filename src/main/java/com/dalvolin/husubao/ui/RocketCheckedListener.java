/*
 * Stores a check box's state as the boot-prompt setting, inverted.
 */
package com.dalvolin.husubao.ui;

import android.widget.CompoundButton;

import com.dalvolin.husubao.data.AppSettings;

class RocketCheckedListener extends Object implements CompoundButton.OnCheckedChangeListener {

    final RocketDialog dialog;

    RocketCheckedListener(RocketDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box turns the prompt off, and unchecking it turns the prompt back on.
        AppSettings.getInstance().setPromptBoot(!isChecked);
    }

}
