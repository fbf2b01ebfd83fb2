/*
 * Image item that sets a drawable resource id into notification_icon of the per-icon RemoteViews
 * that NoticeState.addItem builds and appends.
 */
package com.dalvolin.husubao.manager;

import android.widget.RemoteViews;

import com.dalvolin.husubao.R;

class ResourceItem extends FlowNoticeManager.NoticeState.RemoteViewItem {
	private final int resId;
	final FlowNoticeManager.NoticeState owner;

	ResourceItem(FlowNoticeManager.NoticeState owner, int resId) {
		owner.super();
		this.owner = owner;
		this.resId = resId;
	}

	@Override
	public void apply(RemoteViews views) {
		views.setImageViewResource(R.id.notification_icon, resId);
	}
}
