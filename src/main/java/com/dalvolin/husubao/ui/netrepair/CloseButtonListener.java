/*
 * Close-button handler for the signal quality dialog; cancel() rather than dismiss() means any
 * cancel listener set on the dialog also runs.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.view.View;

/*package*/ class CloseButtonListener implements View.OnClickListener {

    final SignalQualityDialog dialog;

    CloseButtonListener(SignalQualityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.cancel();
    }
}
