/*
 * Turns ApkDownloader messages into UpdateCallback calls on the handler's thread; for
 * MSG_FINISHED, arg1 of 1 means success and obj holds the APK path or null.
 */
package com.dalvolin.update;

import android.os.Handler;
import android.os.Message;

class DownloadHandler extends Handler {

	final ApkDownloader owner;
	
	DownloadHandler(ApkDownloader owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case ApkDownloader.MSG_CHECK_START:
			owner.callback.onStart();
			break;
		case ApkDownloader.MSG_PROGRESS:
			owner.callback.onProgress(msg.arg1);
			break;
		case ApkDownloader.MSG_FINISHED:
			boolean b = msg.arg1 == 1;
			owner.callback.onFinished(b, (String) msg.obj);
			break;
		}
	}
}
