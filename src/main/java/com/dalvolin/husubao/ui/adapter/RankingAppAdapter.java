/*
 * Lists apps ranked by traffic and stays empty until setData supplies the items and a notice
 * batch. setData sorts the list with Utils.ComparatorRanking built over that batch, then redraws.
 * Each row highlights the icon when the batch holds the app's package name, falls back from label
 * to name for the text, and shows the app's total flow from FlowStore as a value and a unit.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.data.FlowStore;
import com.dalvolin.husubao.data.NotificationQueue;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.view.AppIcon;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.Utils;

import java.util.Collections;
import java.util.List;

/**
 * 应用排名列表适配器
 *
 */
public class RankingAppAdapter extends BaseAdapter {
	private List<AppEntry> items;
	private final LayoutInflater inflater;
	/**
	 * May be null, and then no row is highlighted.
	 */
	private NotificationQueue.NoticeBatch ranking;

	public RankingAppAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setData(List<AppEntry> items, NotificationQueue.NoticeBatch ranking) {
		this.items = items;
		this.ranking = ranking;
		// Sorts the caller's list in place, because items refers to the same list object, so the
		// caller sees the new order too.
		Collections.sort(this.items,
				new Utils.ComparatorRanking(this.ranking));
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, but bindView still looks up each child view on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_ranking_app, null);
		}
		bindView(convertView, (AppEntry) getItem(position));
		return convertView;
	}

	private void bindView(View itemView, AppEntry item) {
		TextView spareTraffic = (TextView) itemView
				.findViewById(R.id.text_spare_traffic);
		TextView spareTrafficUnit = (TextView) itemView
				.findViewById(R.id.text_spare_traffic_unit);
		AppIcon icon = (AppIcon) itemView.findViewById(R.id.image_icon);
		TextView appLabel = (TextView) itemView
				.findViewById(R.id.text_app_label);

		// An app counts as ranked only when the batch exists and findByKey returns non-null for
		// its package name.
		boolean fRanked = false;
		if (ranking != null) {
			if (null != ranking.findByKey(item.getPackageName())) {
				fRanked = true;
			}
		}

		icon.setHighlighted(fRanked, false);
		icon.setBackgroundBitmapDrawable(item.getIcon(), true);

		// Falls back from the app label to the app name, then to an empty string, so setText
		// never gets null.
		String label = item.getAppLabel();
		if (TextUtils.isEmpty(label)) {
			label = item.getAppName();
			if (label == null) {
				label = "";
			}
		}
		appLabel.setText(label);

		// The figure is the app's total flow from FlowStore, or 0 when no stats are available;
		// value and unit go to separate views.
		long appFlow = getSpareTraffic(item);
		StringUtils.FlowString flowString = new StringUtils.FlowString(appFlow,
				2);
		spareTraffic.setText(flowString.value);
		spareTrafficUnit.setText(flowString.unit);
	}

	/**
	 * 获取指定应用消耗的流量
	 */
	private static long getSpareTraffic(AppEntry item) {
		// The store is fetched again for every row rather than cached in the adapter.
		FlowStore trafficStats = AppListController.getInstance()
				.getTrafficStats();
		return (trafficStats != null) ? trafficStats.getAppTotalFlow(item
				.getPackageName()) : 0;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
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
