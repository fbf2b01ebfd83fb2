/*
 * Runnable that calls finish on the RocketDialog it was built with.
 */
package com.dalvolin.husubao.ui;

class RocketFinishTask extends Object implements Runnable {

    final RocketDialog dialog;

    RocketFinishTask(RocketDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.finish();
    }

}
