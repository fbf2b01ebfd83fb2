package com.dalvolin.husubao.ui.accel;

class AccelProgressThread extends Thread {

    private final AccelSecondPageActivity activity;

    AccelProgressThread(AccelSecondPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Messages: 1 = scroll to the current item, 3 = mark it done and advance, 2 = all done
        for (int i = 0; i < this.activity.apps.size(); i++) {
            activity.handler.sendEmptyMessage(1);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
            }

            activity.handler.sendEmptyMessage(3);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        // This scroll targets index apps.size(), the footer, which updateItemState skips.
        activity.handler.sendEmptyMessage(1);
        activity.handler.sendEmptyMessage(2);
    }
}
