package com.dalvolin.husubao.ui;

/**
 * Hides the borders that PicCompressActionListener.onScrolled shows.
 */
class PicCompressStopTask implements Runnable {

    final PicCompress compressActivity;

    PicCompressStopTask(PicCompress compressActivity) {
        super();
        this.compressActivity = compressActivity;
    }

    @Override
    public void run() {
        compressActivity.setBordersVisible(false);
    }

}
