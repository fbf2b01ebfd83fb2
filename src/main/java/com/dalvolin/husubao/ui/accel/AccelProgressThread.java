/*
 * Drives the acceleration progress by posting timed messages to the page's handler. It posts one
 * scroll message and one advance message per app, and the handler turns these into per-row state
 * changes. It ends with a final scroll and a done message.
 */
package com.dalvolin.husubao.ui.accel;

class AccelProgressThread extends Thread {

    private final AccelSecondPageActivity activity;

    AccelProgressThread(AccelSecondPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each app takes about 400 ms: 300 ms shown as running, then 100 ms after being marked
        // done. Three apps take roughly 1200 ms.
        for (int i = 0; i < this.activity.apps.size(); i++) {
            activity.handler.sendEmptyMessage(AccelSecondPageActivity.MSG_SCROLL);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
            }

            activity.handler.sendEmptyMessage(AccelSecondPageActivity.MSG_ADVANCE);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }
        // The final scroll targets index apps.size(), the footer row. updateItemState ignores that
        // index and only refreshes the list before the page switches to its completed state.
        activity.handler.sendEmptyMessage(AccelSecondPageActivity.MSG_SCROLL);
        activity.handler.sendEmptyMessage(AccelSecondPageActivity.MSG_MARK_DONE);
    }
}
