/*
 * List adapter that puts each feedback record's content and its time, formatted from epoch
 * milliseconds, into one inflated row. The list can be swapped with setRecords, which redraws the
 * list, and a null list counts as empty.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.FeedbackRecord;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 反馈记录列表的适配器
 */
public class FeedbackRecordAdapter extends BaseAdapter {
	private List<FeedbackRecord> records;
	private final LayoutInflater inflater;

	public FeedbackRecordAdapter(Context context, List<FeedbackRecord> records) {
		this.inflater = LayoutInflater.from(context);
		this.records = records;
	}

	public void setRecords(List<FeedbackRecord> records) {
		this.records = records;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a reused view is filled again rather than inflated, so every field of
		// the row must be set on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.itemt_feedback_records_send, null);
		}
		FeedbackRecord record = records.get(position);
		((TextView) convertView.findViewById(R.id.text_content)).setText(record.content);
		((TextView) convertView.findViewById(R.id.text_time)).setText(StringUtils.formatDateTime(new Date(record.time)));
		return convertView;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the list asks getView and getItem for nothing.
		return records == null ? 0 : records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
