/*
 * Waits the length of the page's progress animation on a background thread, then posts the message
 * that enables the accelerate button on the page's handler.
 */
package com.dalvolin.husubao.ui.accel;

class AccelDelayThread extends Thread {

    private final AccelSecondPageActivity activity;

    AccelDelayThread(AccelSecondPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(activity.getAnimDuration());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        activity.handler.sendEmptyMessage(AccelSecondPageActivity.MSG_ENABLE_BUTTON);
    }
}
