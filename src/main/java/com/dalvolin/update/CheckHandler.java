/*
 * Delivers VersionChecker results on the handler's thread: MSG_UPDATE becomes onResult(Yes) with
 * the UpdateInfo from msg.obj, while MSG_NO_UPDATE and MSG_FAILED become No and Unknown with null
 * info.
 */
package com.dalvolin.update;

import android.os.Handler;
import android.os.Message;

import com.dalvolin.update.UpdateAgent.CheckResult;
import com.dalvolin.update.UpdateAgent.UpdateInfo;

class CheckHandler extends Handler {

	final VersionChecker owner;
	
	CheckHandler(VersionChecker owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case VersionChecker.MSG_UPDATE:
			owner.callback.onResult(CheckResult.Yes, (UpdateInfo) msg.obj);
			break;
		case VersionChecker.MSG_NO_UPDATE:
			owner.callback.onResult(CheckResult.No, null);
			break;
		case VersionChecker.MSG_FAILED:
			owner.callback.onResult(CheckResult.Unknown, null);
			break;
		}
	}
	
}
