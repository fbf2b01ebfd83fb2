/*
 * Runnable bound to one PicCompress screen; it holds a strong reference to that screen for as long
 * as the task exists.
 */
package com.dalvolin.husubao.ui;

/**
 * Shows the borders that PicCompressActionListener.onScrolled hides.
 */
class PicCompressStopTask implements Runnable {

    final PicCompress compressActivity;

    PicCompressStopTask(PicCompress compressActivity) {
        super();
        this.compressActivity = compressActivity;
    }

    @Override
    public void run() {
        compressActivity.setBordersHidden(false);
    }

}
