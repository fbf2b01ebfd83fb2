/*
 * Wraps SpeedAppAdapter for accelerated apps, always passing null as the third argument, both in
 * the constructor and when the list is replaced.
 */
package com.dalvolin.husubao.ui.adapter;

import android.content.Context;

import com.dalvolin.husubao.data.AccelApp;

import java.util.List;

/**
 * 加速详情页的应用列表适配器：不带排行标记的SpeedAppAdapter。
 */
public class AccelAppAdapter extends SpeedAppAdapter {

	public AccelAppAdapter(Context context, List<AccelApp> items) {
		super(context, items, null);
	}

	public void setData(List<AccelApp> items) {
		setData(items, null);
	}
}
