/*
 * Image item that, when a notice state adds it, puts the given bitmap into the notification_icon
 * view of one per-icon RemoteViews appended to the status notification.
 */
package com.dalvolin.husubao.manager;

import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.dalvolin.husubao.R;

class BitmapItem extends FlowNoticeManager.NoticeState.RemoteViewItem {
	private final Bitmap bitmap;
	final FlowNoticeManager.NoticeState owner;

	BitmapItem(FlowNoticeManager.NoticeState owner, Bitmap bitmap) {
		owner.super();
		this.owner = owner;
		this.bitmap = bitmap;
	}

	@Override
	public void apply(RemoteViews views) {
		views.setImageViewBitmap(R.id.notification_icon, bitmap);
	}
}
