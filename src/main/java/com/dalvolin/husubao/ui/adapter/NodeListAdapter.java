/*
 * Binds four keys per map, ip, delay, http and game, to the node, delay, http and game text views
 * of a row, in that order.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.dalvolin.husubao.R;

import java.util.List;
import java.util.Map;

/**
 * 节点状态列表的适配器：每行为 ip、delay、http、game 四项（首行为表头）
 */
public class NodeListAdapter extends SimpleAdapter {

	public NodeListAdapter(Context context, List<Map<String, String>> nodes) {
		super(context, nodes, R.layout.item_jni_node,
				new String[] { "ip", "delay", "http", "game" },
				new int[] { R.id.text_node, R.id.text_node_delay, R.id.text_node_http, R.id.text_node_game });
	}
}
