/*
 * Builds the log list's context menu by inflating the log menu resource, with the JniLogs activity
 * as the inflater's context.
 */
package com.dalvolin.husubao.ui;

import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;

import com.dalvolin.husubao.R;

class LogContextMenuListener implements View.OnCreateContextMenuListener {
	final JniLogs logs;

	LogContextMenuListener(JniLogs logs) {
		this.logs = logs;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		new MenuInflater(this.logs).inflate(R.menu.menu_log, menu);
	}
}
