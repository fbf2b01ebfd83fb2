/*
 * Runs on the Timer thread and sends the current frame index as message 0 to the display's
 * handler, advancing the shared counter on each tick.
 */
package com.dalvolin.husubao.ui.view;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

/**
 * 定时刷新测速动画
 */
class RefreshTask extends TimerTask {

	final LatencyDisplay owner;

	RefreshTask(LatencyDisplay owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Message message = new Message();
		message.what = 0;
		message.obj = owner.frameIndex++;
		((Handler) owner.handler).sendMessage(message);
	}
}
