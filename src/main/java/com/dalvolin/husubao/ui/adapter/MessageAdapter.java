/*
 * List adapter for the message center that fills each row from an InformationData: its title, its
 * time formatted from epoch milliseconds, and an unread mark. The list can be replaced with
 * setMessages, which redraws the list, and a null list shows no rows.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 消息中心列表的适配器：标题、时间和未读标记
 */
public class MessageAdapter extends BaseAdapter {
	private List<InformationData> items;
	private final LayoutInflater inflater;

	public MessageAdapter(Context context, List<InformationData> items) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void setMessages(List<InformationData> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message, null);
		}
		InformationData item = getItem(position);
		((TextView) convertView.findViewById(R.id.text_title)).setText(item.title);
		((TextView) convertView.findViewById(R.id.text_time)).setText(StringUtils.formatDateTime(new Date(item.time)));
		// INVISIBLE rather than GONE keeps the row layout the same whether a message is read or
		// not, and the visibility is set either way because recycled rows keep the last value.
		convertView.findViewById(R.id.text_state).setVisibility(item.isRead() ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public InformationData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
