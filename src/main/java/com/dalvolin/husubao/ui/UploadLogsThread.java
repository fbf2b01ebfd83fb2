/*
 * Posts collected log data to the server on a background thread. The result goes back through the
 * submitter's handler: 0 on success, 1 on failure.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.utils.Utils;

class UploadLogsThread extends Thread {

    final Setting.LogSubmitter settings;

    UploadLogsThread(Setting.LogSubmitter settings, String threadName){
        super(threadName);
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            StringBuilder sb = new StringBuilder();
            // The upload address is the current server host from VersionChecker with port 8082 and
            // the uploadLogs path added, so it follows a switch between the test and production
            // servers.
            sb.append(VersionChecker.getServerHost()).append(":8082/uploadLogs");
            // Any exception from the post counts as failure. Success is only that the call
            // returned; its result is not checked.
            Utils.executeHttpPost(sb.toString(), settings.logData);
            settings.handler.sendEmptyMessage(0);
        } catch (Exception e) {
            settings.handler.sendEmptyMessage(1);
        }
    }
}
