/*
 * Relays page-selection and scroll events from the compression picker view to the PicCompress
 * screen it was built for.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.ui.view.PicCompressView;

class PicCompressActionListener extends Object implements PicCompressView.OnScrollListener {

    final PicCompress compressActivity;

    PicCompressActionListener(PicCompress compressActivity) {
        super();
        this.compressActivity = compressActivity;
    }

    /**
     * Maps the selected page to a compression level, shows that level's details, then asks
     * PicCompress to schedule its scroll update.
     */
    @Override
    public void onPageSelected(int position) {
        int level = compressActivity.levelFromPage(position);
        compressActivity.showLevelInfo(level);
        compressActivity.scheduleScrollUpdate();
    }

    /**
     * Any scroll hides the borders; PicCompressStopTask shows them again.
     */
    @Override
    public void onScrolled() {
        compressActivity.setBordersHidden(true);
    }

}
