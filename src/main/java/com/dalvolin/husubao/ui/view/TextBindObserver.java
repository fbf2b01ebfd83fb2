/*
 * Each notification from the observed object writes the formatted time from ServiceTimer into the
 * bound TextView; refresh can also be called directly.
 */
package com.dalvolin.husubao.ui.view;

import android.widget.TextView;

import com.dalvolin.husubao.service.ServiceTimer;

import java.util.Observable;
import java.util.Observer;

/** 文字形式的时间绑定 */
public class TextBindObserver implements Observer {

	private final TextView textView;

	public TextBindObserver(TextView view) {
		this.textView = view;
	}

	public void refresh() {
		textView.setText(ServiceTimer.INSTANCE.getFormattedTime());
	}

	@Override
	public void update(Observable observable, Object data) {
		refresh();
	}

}
