/*
 * Shows the acceleration log list. onResume asks VpnLooperThread's sender to request process
 * times, passing this activity's handler. The reply reaches LogHandler as MESSAGE_UPDATE, which
 * calls updateList. updateList parses the JSON text into one row map per entry, resolving each uid
 * to an app label, and installs a fresh LogListAdapter. The parsed JSONArray is kept so copyUrl
 * and openUrl can read an entry's url at selectedPosition. Replies that arrive while the activity
 * is paused are dropped.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.widget.ListView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.adapter.LogListAdapter;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加速日志
 */
public final class JniLogs extends BaseActivity {
	
	/**
	 * The what value that LogHandler routes to updateList, with msg.obj carrying the log JSON
	 * text.
	 */
	public static final int MESSAGE_UPDATE = 0;
	private ListView logList;
	private LogHandler handler;
	/**
	 * True between onResume and onPause; updateList ignores every message while it is false.
	 */
	private boolean active;
	/**
	 * Replaced on each parse, before the loop runs. It keeps the JSON order, while the displayed
	 * list is built from it last entry first.
	 */
	JSONArray logArray;
	int selectedPosition;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initViews and onResume so a handler already exists when onResume sends
		// the request.
		handler = new LogHandler(this);
		initViews();
		init();
	}

	private void init(){
		
	}
	
	/**
	 * 解析网络日志
	 */
	private List<Map<String, String>> parseLogs(String logs){
		List<Map<String, String>> logList = new ArrayList<Map<String, String>>();
		
		// Both lookup tables are fetched once per parse, not once per entry.
		SparseArray<String> uidMap = AppListController.getInstance().getUidMap();
		HashMap<String, AppEntry> appMap = AppListController.getInstance().getAppMap();
		
		try {
			// If any entry throws, the rows collected so far are still returned, and logArray
			// already holds the new array.
			logArray = new JSONArray(logs);
			// Walks backwards so the newest entries come first. For JSON [a,b,c] the rows are c,
			// b, a.
			for(int i = logArray.length() - 1;i >= 0;i --){
				JSONObject logObj = logArray.getJSONObject(i);
				Map<String, String> itemMap = new HashMap<String, String>();
				// uid->package=>AppEntry->name
				String packageName = uidMap.get(logObj.getInt("uid"));
				AppEntry app = appMap.get(packageName);
				String appName = packageName;
				if(app != null){
					appName = app.getAppName();
				}
				if(appName == null){
					appName = "未知";
				}
				itemMap.put("label", appName);
				itemMap.put("url", logObj.getString("url"));
				itemMap.put("total", String.format("total:%s", logObj.getString("total")));
				itemMap.put("server", String.format("server:%s", logObj.getString("server")));
				itemMap.put("task", String.format("task:%s", logObj.getString("task")));
				// Stored as the string "true" only when transport is 1; any other number gives
				// "false".
				itemMap.put("transport", String.valueOf((logObj.getInt("transport") == 1 ? true : false)));
				if(logObj.getInt("transport") == 1){
					itemMap.put("node", String.format("透传:%s", logObj.getString("node")));
				}else{
					itemMap.put("node", String.format("节点:%s", logObj.getString("node")));
				}
				itemMap.put("conn", String.format("conn:%s", logObj.getString("conn")));
				logList.add(itemMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return logList;
	} 
	
	private void initViews(){
		setContentView(R.layout.jni_logs);
		logList = (ListView)findViewById(R.id.list_log);
		logList.setOnCreateContextMenuListener(new LogContextMenuListener(this));
		logList.setOnItemLongClickListener(new LogItemLongClickListener(this));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		boolean consumed = true;
		switch(item.getItemId()){
		case R.id.menu_open_url:openUrl();break;
		case R.id.menu_copy_url:copyUrl();break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	/**
	 * 复制网址
	 */
	public void copyUrl(){
		try {
			// A missing url key throws a JSONException, which is only printed, so nothing is
			// copied.
			UIUtils.copyMess(this, logArray.getJSONObject(selectedPosition).getString("url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开网址
	 */
	private void openUrl(){
		try {
			UIUtils.openUrl(this, logArray.getJSONObject(selectedPosition).getString("url"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void updateList(Object logs){
		if(active){
			String logMess = "";
			if(logs != null){
				logMess = logs.toString();
			}
			// Null or empty text leaves the current adapter and rows on screen unchanged.
			if(!TextUtils.isEmpty(logMess)){
				List<Map<String, String>> logList = parseLogs(logMess);
				// Each update builds a new adapter, so the whole list is replaced rather than
				// appended to.
				LogListAdapter adapter = new LogListAdapter(this, logList);
				this.logList.setAdapter(adapter);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		VpnLooperThread.getSender().requestProcessTimes(handler);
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
		if(handler != null){
			// Clears every queued message for this handler so a late reply is not delivered after
			// destroy.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}
	
	/**
	 * Static nested class, so it holds no implicit reference to the activity; the activity arrives
	 * as onMessage's act argument.
	 */
	private static final class LogHandler extends WeakHandler<JniLogs>{

		public LogHandler(JniLogs act) {
			super(act);
		}

		@Override
		protected void onMessage(JniLogs act, Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE:act.updateList(msg.obj);
				break;
			}
		}
		
		
	}
}
