/*
 * Runs on the handler's thread and, for message code 2, passes the message's SparseArray and the
 * manager supplied by the WeakHandler base to LockScreenFlowManager.deliverRemoteFlows. Other
 * message codes are ignored.
 */
package com.dalvolin.husubao.ui;

import android.os.Message;
import android.util.SparseArray;

import com.dalvolin.husubao.resource.WeakHandler;

/**
 * 把远端上报的锁屏节省流量（uid → 字节数）转回锁屏流量管理程序所在的线程处理
 */
final class FlowReportHandler extends WeakHandler<LockScreenFlowManager> {

	private static final int MSG_FLOWS_REPORTED = 2;

	public FlowReportHandler(LockScreenFlowManager manager) {
		super(manager);
	}

	@Override
	protected void onMessage(LockScreenFlowManager manager, Message msg) {
		switch (msg.what) {
		case MSG_FLOWS_REPORTED:
			LockScreenFlowManager.deliverRemoteFlows(manager, (SparseArray) msg.obj);
			break;
		}
	}
}
