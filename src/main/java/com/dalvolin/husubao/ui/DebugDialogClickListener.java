/*
 * Handles the confirm button of a debug dialog by asking the owning Debug screen to clear all of
 * its data, whichever button index is passed.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;

class DebugDialogClickListener implements DialogInterface.OnClickListener {

    final Debug owner;

    DebugDialogClickListener(Debug owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.clearAllData();
    }
}
