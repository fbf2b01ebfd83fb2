/*
 * Handles a button press on a ConfirmDialog by applying the compression for that dialog's mode on
 * the PicCompress screen.
 */
package com.dalvolin.husubao.ui;

import android.content.DialogInterface;

import com.dalvolin.husubao.ui.dialog.ConfirmDialog;

class PicCompressDialogListener extends Object implements DialogInterface.OnClickListener {

    final PicCompress compressActivity;

    PicCompressDialogListener(PicCompress compressActivity) {
        super();
        this.compressActivity = compressActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button acts the same; the cast requires the
        // dialog to be a ConfirmDialog.
        int mode = ((ConfirmDialog) dialog).getMode();
        switch (mode) {
            case 0:
                compressActivity.applyCompression(0);
                break;
            case 2:
                compressActivity.applyCompression(2);
                break;
            // Modes other than 0 and 2 do nothing.
            default:
                break;
        }
    }

}
