/*
 * Debug screen that lists every app from the shared controller with its consumed bytes and, from
 * the traffic store, its saved bytes. It builds one string map per app with the keys label,
 * consume and spare, and a SimpleAdapter binds those keys to the three text views of each row.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.data.FlowStore;
import com.dalvolin.husubao.thread.AppListController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 调试：各加速应用的消耗流量与节省流量（字节）
 */
public class AppTrafficActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);
		FlowStore flowStore = AppListController.getInstance().getTrafficStats();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (AppEntry app : AppListController.getInstance().getAppList()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("label", app.getAppName());
			row.put("consume", String.format("消耗:%d", app.getTotalFlow()));
			// Saved bytes are looked up by package name in the store, while consumed bytes come
			// from the entry itself, so the two figures come from different sources.
			row.put("spare", String.format("节省:%d", flowStore.getAppTotalFlow(app.getPackageName())));
			rows.add(row);
		}
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.item_app_traffic,
				new String[] { "label", "consume", "spare" },
				new int[] { R.id.text_label, R.id.text_consume, R.id.text_spare }));
	}
}
