/*
 * Lists installed apps, each row showing the label, UID and package name. It takes the entries
 * from AppListController, turns each one into a map and binds the maps to rows with a
 * SimpleAdapter.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.thread.AppListController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取已安装应用程序
 */
public class ReadInstallApp extends BaseActivity {

	private ListView appList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAppList();
	}

	/**
	 * 初始化手机应用列表
	 */
	private void initAppList() {
		setContentView(R.layout.read_install_app);
		appList = (ListView) findViewById(R.id.list_app);
		List<? extends Map<String, ?>> appData = loadInstalledApps();
		// The from-keys must match the map keys used in loadInstalledApps and are bound by
		// position to the view IDs, so label goes to text_label, and so on.
		SimpleAdapter voucherAdatper = new SimpleAdapter(this, appData, R.layout.item_support_app,
				new String[] { "label", "uid", "package" }, new int[] { R.id.text_label, R.id.text_uid,
						R.id.text_package });
		appList.setAdapter(voucherAdatper);
	}

	/**
	 * 读取所有已安装的应用
	 */
	private List<? extends Map<String, ?>> loadInstalledApps() {
		List<AppEntry2> allEntries = AppListController.getInstance().getInstalledApps();
		List<Map<String, Object>> builtList = new ArrayList<Map<String, Object>>();
		for (AppEntry2 entry : allEntries) {
			Map<String, Object> item = new HashMap<String, Object>();
			// SimpleAdapter shows non-text values in a TextView through toString, so the UID does
			// not have to be a String.
			item.put("uid", entry.getUid());
			item.put("package", entry.getPackageName());
			item.put("label", entry.getAppLabel());
			builtList.add(item);
		}
		return builtList;
	}

}
