/*
 * Adapts a list of speed test records for a ListView, showing the last element of the list at the
 * top and marking the fastest record with a badge. The constructor scans once for the fastest
 * record and converts its list index to a display position, which getView compares against each
 * row. getItem applies the same reversal, so positions and records stay in step. Rows reuse
 * inflated cells through a ViewHolder kept as the view tag.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.SpeedTestHistory.SpeedTestRecord;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.Date;
import java.util.List;

/**
 * 测速记录列表适配器
 *
 */
public class HistoryAdapter extends BaseAdapter {

    /**
     * Caches the cell's child views so a recycled row is rebound without repeated findViewById
     * lookups.
     */
    private static class ViewHolder {

        public final TextView dateView;
        public final TextView netInfoView;
        public final TextView speedView;
        public final TextView delayView;
        public final ImageView topImage;

        public ViewHolder(View view) {
            dateView = findTextView(view, R.id.speedtest_rec_date);
            netInfoView = findTextView(view, R.id.speedtest_rec_netinfo);
            speedView = findTextView(view, R.id.speedtest_rec_speed);
            delayView = findTextView(view, R.id.speedtest_rec_delay);
            topImage = (ImageView) view.findViewById(R.id.speedtest_img_top);
        }

        private static TextView findTextView(View view, int id) {
            return (TextView) view.findViewById(id);
        }
    }

    private final LayoutInflater inflater;
    private final List<SpeedTestRecord> records;
    /**
     * Display position of the fastest record, or -1 when no record reaches 1 KB/s.
     */
    private final int latestIndex;

    public HistoryAdapter(Context context, List<SpeedTestRecord> records) {
        this.records = records;
        inflater = LayoutInflater.from(context);
        int topIndex = -1;
        int bestSpeed = 0;
        if (records != null && !records.isEmpty()) {
            //找出列表中速度最快的一次测速记录
            for (int n = records.size() - 1; n >= 0; n--) {
                SpeedTestRecord testRecord = records.get(n);
                // Compares whole KB/s (bytes per second divided by 1024), the unit the row shows,
                // so a record under 1024 B/s gives 0 and never beats the starting best of 0.
                int speed = testRecord.speed >> 10;
                if (speed > bestSpeed) {
                    topIndex = n;
                    bestSpeed = speed;
                }
            }
        }
        if (topIndex < 0) {
            latestIndex = -1;
        } else {
            latestIndex = records.size() - topIndex - 1;
        }
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        // Position 0 maps to the last element; e.g. with five records position 1 returns
        // records.get(3).
        return (records == null) ? null : records.get(records.size() - position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.speedtest_rec_list_cell, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, (SpeedTestRecord) getItem(position), (position == latestIndex));
        return convertView;
    }

    private void bindView(ViewHolder holder, SpeedTestRecord record, boolean isTop) {
        Date datetime = CalendarUtils.calendarLocal_FromMilliseconds(record.time).getTime();
        holder.dateView.setText(StringUtils.formatDateTime(datetime));
        holder.netInfoView.setText(String.format("%s/%s", record.netType.getTypeName(), record.netType.name));
        holder.speedView.setText(String.format("%dKB/s", record.speed >> 10));
        holder.delayView.setText(String.format("%dms", record.delay));
        holder.topImage.setVisibility(isTop ? View.VISIBLE : View.GONE);
    }

}
