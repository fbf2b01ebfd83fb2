/*
 * Records which log entry was long-pressed, for use once the context menu opens.
 */
package com.dalvolin.husubao.ui;

import android.view.View;
import android.widget.AdapterView;

class LogItemLongClickListener implements AdapterView.OnItemLongClickListener {

	final JniLogs logs;

	LogItemLongClickListener(JniLogs logs) {
		this.logs = logs;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Reverses the position. With 10 entries, position 0 maps to index 9 and position 2 to
		// index 7.
		this.logs.selectedPosition = this.logs.logArray.length() - 1 - position;
		// Returning false leaves the long press unconsumed, so the context menu still opens.
		return false;
	}
}
