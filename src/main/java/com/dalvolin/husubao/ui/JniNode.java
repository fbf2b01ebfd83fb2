/*
 * Shows a table of node status. onResume sends a connect-times request with NodeHandler as the
 * reply target, and MESSAGE_UPDATE hands the JSON text to updateList. parseNodes turns that text
 * into row maps with a fixed header row first, and each update installs a new NodeListAdapter.
 * Results that arrive while the activity is paused are ignored.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.adapter.NodeListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 节点状态
 */
public class JniNode extends BaseActivity {

	private ListView nodeList;
	private Handler handler;
	private JSONArray nodeArray;

	public static final int MESSAGE_UPDATE = 0;
	/**
	 * Set in onResume and cleared in onPause; updateList only touches the list while it is true.
	 */
	private boolean active;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new NodeHandler(this);
		initViews();
		init();
	}

	private void init() {

	}

	private static final class NodeHandler extends WeakHandler<JniNode> {

		public NodeHandler(JniNode act) {
			super(act);
		}

		@Override
		protected void onMessage(JniNode act, Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE:
				act.updateList(msg.obj);
				break;
			}
		}
	}

	/**
	 * 解析节点
	 */
	private List<Map<String, String>> parseNodes(String nodes) {
		List<Map<String, String>> nodeList = new ArrayList<>();
		try {
			nodeArray = new JSONArray(nodes);
			// The header row is always row 0, so two nodes give three rows.
			Map<String, String> map = new HashMap<>();
			map.put("ip", "服务器IP");
			map.put("delay", "延迟");
			map.put("http", "HTTP");
			map.put("game", "GAME");
			nodeList.add(map);

			// Entries are listed in reverse JSON order after the header.
			for (int i = nodeArray.length() - 1; i >= 0; i--) {
				JSONObject nodeObj = nodeArray.getJSONObject(i);
				Map<String, String> nodeMap = new HashMap<String, String>();
				String ip = nodeObj.getString("ip");
				// A missing or non-numeric field throws, and the catch returns the header plus the
				// rows parsed before it.
				int delay = nodeObj.getInt("delay");
				int http = nodeObj.getInt("http");
				int game = nodeObj.getInt("game");
				nodeMap.put("ip", ip);
				nodeMap.put("delay", String.valueOf(delay));
				// Only the value 1 shows √; 0 or any other number shows ×. The same rule applies
				// to game.
				if (http == 1) {
					nodeMap.put("http", "√");
				} else {
					nodeMap.put("http", "×");
				}
				if (game == 1) {
					nodeMap.put("game", "√");
				} else {
					nodeMap.put("game", "×");
				}
				nodeList.add(nodeMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return nodeList;
	}

	private void initViews() {
		setContentView(R.layout.jni_nodes);
		nodeList = (ListView) findViewById(R.id.list_nodes);
	}

	private void updateList(Object nodes) {
		if (active) {
			String nodeMess = "";
			if (nodes != null) {
				nodeMess = nodes.toString();
			}
			// Empty or null replies keep the rows already shown.
			if (!TextUtils.isEmpty(nodeMess)) {
				List<Map<String, String>> nodeList = parseNodes(nodeMess);
				NodeListAdapter adapter = new NodeListAdapter(this, nodeList);
				this.nodeList.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		VpnLooperThread.getSender().requestConnectTimes(handler);
		active = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops queued replies and the handler reference when the activity is destroyed.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

}
