/*
 * List adapter for the monthly report that shows each app's icon, label and saved traffic. The
 * constructor copies the entries of a SparedAppList into its own list once, and each row looks the
 * package up in the PackageManager and splits the saved amount into a value and a unit with
 * StringUtils.FlowString.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.SparedAppList;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量月报中各应用节省流量的列表适配器
 */
public class TrafficReportAdapter extends BaseAdapter {
	/**
	 * Filled only in the constructor, so later additions to or removals from the source list do
	 * not reach the adapter.
	 */
	private final List<SparedAppList.SparedApp> items = new ArrayList<SparedAppList.SparedApp>();
	private final LayoutInflater inflater;
	private final PackageManager packageManager;

	/**
	 * A null list shows no rows.
	 */
	public TrafficReportAdapter(Context context, SparedAppList list) {
		this.inflater = LayoutInflater.from(context);
		this.packageManager = context.getPackageManager();
		if (list != null) {
			for (SparedAppList.SparedApp app : list) {
				items.add(app);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.month_report, null);
		}
		SparedAppList.SparedApp item = items.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.image_icon);
		TextView label = (TextView) convertView.findViewById(R.id.text_app_label);
		// An app no longer installed shows its package name and no icon.
		try {
			// Flag 0 asks for no extra metadata; label and icon are loaded on every bind, on the
			// UI thread, for each visible row.
			ApplicationInfo info = packageManager.getApplicationInfo(item.packageName, 0);
			label.setText(info.loadLabel(packageManager));
			icon.setImageDrawable(info.loadIcon(packageManager));
		} catch (PackageManager.NameNotFoundException e) {
			label.setText(item.packageName);
			icon.setImageDrawable(null);
		}
		// The value and the unit go to separate text views, so the row can style the number apart
		// from its unit.
		StringUtils.FlowString flowString = new StringUtils.FlowString(item.spared, 2);
		((TextView) convertView.findViewById(R.id.text_spare_traffic)).setText(flowString.value);
		((TextView) convertView.findViewById(R.id.text_spare_traffic_unit)).setText(flowString.unit);
		return convertView;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
