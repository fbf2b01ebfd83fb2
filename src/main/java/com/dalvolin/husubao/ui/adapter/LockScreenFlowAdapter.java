/*
 * Renders per-app traffic rows for the lock-screen flow list. Each row resolves its icon and label
 * by uid from the installed-app array captured in the constructor, and uid -1 shows as the Android
 * system entry with a default icon. Consumed traffic is always shown. Spare traffic is appended
 * after a slash when positive, and otherwise its view is hidden according to showSpareTraffic.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.LockScreenFlowInfo;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.List;

/**
 * 锁屏流量统计
 * 
 * 
 */
public class LockScreenFlowAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List<LockScreenFlowInfo> items;
	/**
	 * Captured once at construction, so apps that are missing from this array leave their rows
	 * with the layout's default label, icon and text.
	 */
	private final SparseArray<AppEntry2> runningApps;
	private boolean showSpareTraffic;

	public LockScreenFlowAdapter(Context context,
			List<LockScreenFlowInfo> appFlowInfo, boolean showSpareTraffic) {
		this.inflater = LayoutInflater.from(context);
		this.items = appFlowInfo;
		this.runningApps = AppListController.getInstance().getInstalledAppArray();
		this.showSpareTraffic = showSpareTraffic;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row and ignores convertView, so bindView always starts from the
		// layout's default text and visibility.
		View view = inflater.inflate(R.layout.item_rankingls_app, null);
		bindView(view, (LockScreenFlowInfo) getItem(position));
		return view;
	}

	private void bindView(View itemView, LockScreenFlowInfo item) {

		TextView appFlow = (TextView) itemView
				.findViewById(R.id.text_consume_traffic);
		TextView spareAppFlow = (TextView) itemView
				.findViewById(R.id.text_spare_traffic);
		ImageView appIcon = (ImageView) itemView.findViewById(R.id.image_icon);
		TextView appLabel = (TextView) itemView
				.findViewById(R.id.text_app_label);

		long flowPart1 = item.getTotalBytes();

		StringUtils.FlowString ff1 = new StringUtils.FlowString(flowPart1, 1);
		StringUtils.FlowString spareTraffic = new StringUtils.FlowString(item.getSpareFlow(), 1);

		int uid = item.getUid();
		// The system row skips the uid lookup and never shows spare traffic.
		if (uid == -1) {
			appLabel.setText("android 系统");
			appIcon.setImageDrawable(UIUtils.loadDefaultIcon());

			setTrafficText(appFlow, spareAppFlow, ff1);
		} else {
			AppEntry2 curAppEntry = runningApps.get(uid);
			// With no entry for the uid, nothing is bound and the row keeps its inflated defaults.
			if (curAppEntry != null) {

				String label = curAppEntry.getAppLabel();
				appIcon.setImageDrawable(curAppEntry.getIcon());
				appLabel.setText(label);

				// With positive spare flow, the two views read together as consumed followed by
				// "/" and then spare, each value followed by its unit from FlowString.
				if (item.getSpareFlow() > 0) {
					appFlow.setText(String.format("%s%s/", ff1.value, ff1.unit));
					spareAppFlow.setText(String.format("%s%s", spareTraffic.value, spareTraffic.unit));
				}else{
					setTrafficText(appFlow, spareAppFlow, ff1);
				}

			}

		}

	}

	/**
	 * Shows only the consumed amount. When showSpareTraffic is true the spare view becomes
	 * INVISIBLE and keeps its layout space; when false it becomes GONE and gives that space up.
	 */
	private void setTrafficText(TextView appFlow, TextView spareAppFlow, StringUtils.FlowString appFlow2) {
		appFlow.setText(String.format("%s%s", appFlow2.value, appFlow2.unit));
		if (showSpareTraffic) {
			spareAppFlow.setVisibility(View.INVISIBLE);
		} else {
			spareAppFlow.setVisibility(View.GONE);
		}
		
		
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
