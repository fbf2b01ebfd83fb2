/*
 * Click handler that ignores which view was clicked and tells its PicCompress screen that a
 * compression choice was made.
 */
package com.dalvolin.husubao.ui;

import android.view.View;

class PicCompressClickListener extends Object implements View.OnClickListener {

    final PicCompress compressActivity;

    PicCompressClickListener(PicCompress compressActivity) {
        super();
        this.compressActivity = compressActivity;
    }

    @Override
    public void onClick(View v) {
        compressActivity.onCompressChosen();
    }
}
