/*
 * Binds each log map to a row by key: the six keys label, total, task, server, conn and node fill
 * the six text views in the same order, so both arrays must stay aligned.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.dalvolin.husubao.R;

import java.util.List;
import java.util.Map;

/**
 * 加速日志列表的适配器
 */
public class LogListAdapter extends SimpleAdapter {

	public LogListAdapter(Context context, List<Map<String, String>> logs) {
		super(context, logs, R.layout.item_app_log,
				new String[] { "label", "total", "task", "server", "conn", "node" },
				new int[] { R.id.text_label, R.id.text_total, R.id.text_task_id, R.id.text_server, R.id.text_conn,
						R.id.text_node });
	}
}
