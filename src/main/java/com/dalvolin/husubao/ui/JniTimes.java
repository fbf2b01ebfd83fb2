/*
 * Shows processing and connection times as one block per JSON entry. onResume clears the
 * container, then starts a network check and a node service check, both with TimesHandler as the
 * reply target. TimesHandler sends MESSAGE_CONNECT_TIME to showConnectTime and
 * MESSAGE_PROCESS_TIME to showProcessTime. Both paths append blocks through addTimeViews, which
 * labels each comma-separated time with the matching entry of timeLabels.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.VpnLooperThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理&连接时间
 */
public class JniTimes extends BaseActivity {

	private LinearLayout container;
	/**
	 * Loaded from R.array.jni_times. The entry at index i labels the i-th comma-separated time
	 * value.
	 */
	private String[] timeLabels;

	private Handler handler;
	private boolean active;
	public static final int MESSAGE_CONNECT_TIME = 1;
	public static final int MESSAGE_PROCESS_TIME = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new TimesHandler(this);
		initViews();
		// Runs in onCreate, before any onResume request, so timeLabels is filled before the first
		// reply is formatted.
		loadLabels();
	}

	private void loadLabels() {
		timeLabels = getResources().getStringArray(R.array.jni_times);
	}

	private void initViews() {
		setContentView(R.layout.jni_times);
		container = (LinearLayout) findViewById(R.id.group);
	}

	/**
	 * 显示处理时间信息
	 */
	private void showProcessTime(Object objTime) {
		if (active) {
			String logs = "";
			if (objTime != null) {
				logs = objTime.toString();
			}
			// Null or empty text adds nothing. The same check guards showConnectTime.
			if (!TextUtils.isEmpty(logs)) {
				addTimeViews(logs.toString(), "处理时间");
			}
		}
	}

	/**
	 * 展示连接时间信息
	 */
	private void showConnectTime(Object objTime) {
		if (active) {
			String logs = "";
			if (objTime != null) {
				logs = objTime.toString();
			}
			if (!TextUtils.isEmpty(logs)) {
				addTimeViews(logs.toString(), "连接时间");
			}
		}
	}

	private static final class TimesHandler extends WeakHandler<JniTimes> {

		public TimesHandler(JniTimes act) {
			super(act);
		}

		@Override
		protected void onMessage(JniTimes act, Message msg) {
			switch (msg.what) {
			case MESSAGE_CONNECT_TIME:
				act.showConnectTime(msg.obj);
				break;
			case MESSAGE_PROCESS_TIME:
				act.showProcessTime(msg.obj);
				break;
			}
		}
	}

	/**
	 * 添加时间条目
	 * 
	 * @param mess JSON 格式的时间数据
	 * @param labelPrefix 条目标题前缀
	 */
	private void addTimeViews(String mess, String labelPrefix) {
		try {
			LayoutInflater layoutInflater = getLayoutInflater();
			JSONArray timeArray = new JSONArray(mess);
			// Slots for up to eight time values; value i is written into the view with id i.
			int[] timeTextIds = { R.id.text_time1, R.id.text_time2, R.id.text_time3, R.id.text_time4, R.id.text_time5,
					R.id.text_time6, R.id.text_time7, R.id.text_time8 };
			for (int i = 0; i < timeArray.length(); i++) {
				View view = layoutInflater.inflate(R.layout.item_jni_time, null);
				JSONObject obj = timeArray.getJSONObject(i);
				String networkType = "";
				// Network 0 is labelled 2G, and every other value is labelled 3G.
				if (obj.getInt("network") == 0) {
					networkType = "2G";
				} else {
					networkType = "3G";
				}
				TextView label = (TextView) view.findViewById(R.id.text_time_type);
				label.setText(String.format("%s:%s", labelPrefix, networkType));
				// For "12,30,5" the first three slots become label0:12, label1:30 and label2:5,
				// and the other five keep their layout text.
				String[] times = obj.getString("times").split(",");
				int index = 0;
				for (String time : times) {
					TextView text = (TextView) view.findViewById(timeTextIds[index]);
					text.setText(String.format("%s:%s", timeLabels[index], time));
					index++;
				}
				// Blocks are appended and never removed here, so connect and process results build
				// up until the next onResume.
				container.addView(view);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before the new requests so blocks from a previous visit are not shown again.
		container.removeAllViews();
		VpnLooperThread.getSender().runNetworkCheck(handler);
		VpnLooperThread.getSender().requestNodeServiceCheck(handler);
		active = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
	}

	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
	}

}
