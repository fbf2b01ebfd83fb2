/*
 * Lists network-repair records newest first by indexing the backing list in reverse. Rows are
 * recycled through a ViewHolder kept in the view tag. Each record's state picks a timeline marker
 * for the date, a status word with its color, and a status icon; the row also shows the formatted
 * time and the network as type and name.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecord;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.List;

/**
 * 网络修复历史轨迹适配器
 */
public class NetRepairHistoryAdapter extends BaseAdapter {

	private List<NetRepairRecord> historyItems;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Shared across getView calls; each call assigns it in the state switch before setting its
	 * bounds and placing it on the status view.
	 */
	private Drawable statusDrawable;

	public NetRepairHistoryAdapter(Context context,
			List<NetRepairRecord> historyItems) {
		this.context = context;
		this.historyItems = historyItems;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return historyItems == null ? 0 : historyItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Reverses the order so position 0 maps to the last record. With 5 records, position 0
		// reads index 4 and position 4 reads index 0.
		return historyItems == null ? null : historyItems.get(historyItems
				.size() - position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		// A holder is created only for a newly inflated row and stored as its tag, so recycled
		// rows skip the findViewById lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.netrepair_history_list_cell,
					null);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.netrepair_history_list_cell_date);
			viewHolder.ssidView = (TextView) convertView
					.findViewById(R.id.netrepair_history_list_cell_typessid);
			viewHolder.stateView = (TextView) convertView
					.findViewById(R.id.netrepair_history_list_cell_state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		NetRepairRecord repairRecord = (NetRepairRecord) getItem(position);

		// State 0 shows 成功 in green, 1 shows 失败 in orange and 2 shows 取消 in gray; each state also
		// sets the matching timeline drawable on the left of the date.
		switch (repairRecord.state) {
		case 0: 
			viewHolder.dateView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.record_timeline_blue, 0, 0, 0);
			viewHolder.stateView.setText("成功");
			viewHolder.stateView.setTextColor(Color.rgb(0x19, 0xba, 0x81));
			statusDrawable = context.getResources().getDrawable(
					R.drawable.record_repair_success);
			break;
		case 1: 
			viewHolder.dateView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.record_timeline_orange, 0, 0, 0);
			viewHolder.stateView.setText("失败");
			viewHolder.stateView.setTextColor(Color.rgb(0xea, 0x80, 0x2a));
			statusDrawable = context.getResources().getDrawable(
					R.drawable.record_repair_failure);
			break;
		case 2: 
			viewHolder.dateView.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.record_timeline_gray, 0, 0, 0);
			viewHolder.stateView.setText("取消");
			viewHolder.stateView.setTextColor(Color.rgb(0x88, 0x88, 0x88));
			statusDrawable = context.getResources().getDrawable(
					R.drawable.record_repair_cancel);
			break;
		}

		// The record time in milliseconds is turned into a local Calendar by CalendarUtils, and
		// its Date is formatted by StringUtils.
		String dateText = StringUtils
				.formatDateTime(CalendarUtils.calendarLocal_FromMilliseconds(repairRecord.time)
						.getTime());
		viewHolder.dateView.setText(dateText);
		// The network's type name and name are joined with a slash.
		viewHolder.ssidView.setText(String.format("%s/%s",
				repairRecord.network.getTypeName(), repairRecord.network.name));
		// setCompoundDrawables draws with the drawable's existing bounds, so they are set here to
		// its minimum width and height first.
		statusDrawable.setBounds(0, 0, statusDrawable.getMinimumWidth(),
				statusDrawable.getMinimumHeight());
		viewHolder.stateView.setCompoundDrawables(statusDrawable, null, null,
				null);

		return convertView;
	}

	static class ViewHolder {
		TextView dateView;
		TextView ssidView;
		TextView stateView;
	}
}
