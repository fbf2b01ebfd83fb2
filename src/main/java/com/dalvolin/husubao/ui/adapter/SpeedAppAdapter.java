/*
 * Shows accelerated apps as a label and an icon per row, reusing rows through a ViewHolder stored
 * in the view tag. The icon is highlighted when the notice batch holds the app's package name.
 * setData replaces both the items and the batch, then redraws the list.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.NotificationQueue;
import com.dalvolin.husubao.ui.view.AppIcon;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.List;

/**
 * 加速应用列表的适配器。
 * 
 * 
 */
public class SpeedAppAdapter extends BaseAdapter {
	/**
	 * Null until data is given, and then getCount reports 0.
	 */
	private List<AccelApp> items;
	private final LayoutInflater inflater;
	private NotificationQueue.NoticeBatch ranking;

	public SpeedAppAdapter(Context context, List<AccelApp> items,
			NotificationQueue.NoticeBatch ranking) {
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.ranking = ranking;
	}

	public void setData(List<AccelApp> items,
			NotificationQueue.NoticeBatch ranking) {
		this.items = items;
		this.ranking = ranking;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is built once per inflated row, so recycled rows skip the findViewById
		// lookups.
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_speed_app, null);

			holder = new ViewHolder();
			holder.label = (TextView) convertView
					.findViewById(R.id.text_app_label);
			holder.icon = (AppIcon) convertView.findViewById(R.id.image_icon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AccelApp item = (AccelApp) getItem(position);

		String strAppText = item.getAppLabel();
		// The label goes through StringUtils.replaceIfNull before it is set on the view.
		holder.label.setText(StringUtils.replaceIfNull(strAppText));

		// The icon is highlighted only when the batch is non-null and findByKey finds the package
		// name.
		boolean fRanked = false;
		if (ranking != null) {
			// ranking可能为空
			if (null != ranking.findByKey(item.getPackageName())) {
				fRanked = true;
			}
		}

		// Both branches pass false as the second argument, and only the first flag differs.
		if (fRanked) {
			holder.icon.setHighlighted(true, false);
		} else {
			holder.icon.setHighlighted(false, false);
		}

		// The icon is set on every bind, so a recycled row never keeps the previous app's image.
		holder.icon.setBackgroundBitmapDrawable(item.getIcon(), true);

		return convertView;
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

	/**
	 * Holds the two child views looked up when a row is first inflated.
	 */
	static class ViewHolder {
		private TextView label;
		private AppIcon icon;
	}
}
