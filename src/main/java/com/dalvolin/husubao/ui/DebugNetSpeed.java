/*
 * Lets a tester set a fixed speed in TrafficMonitor and watch the values the monitor publishes.
 * The activity registers as an observer in onStart and unregisters in onStop, so updates reach the
 * text view only while it is visible. The confirm button passes the typed number as the fixed
 * speed, or -1 when the box is empty. Non-numeric text only shows a toast.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.speedmeter.TrafficMonitor;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.Observable;
import java.util.Observer;

public class DebugNetSpeed extends BaseActivity implements View.OnClickListener, Observer {
	
	private EditText valueEdit;
	private TextView trafficValueText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_netspeed);
		initViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TrafficMonitor.addListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TrafficMonitor.removeListener(this);
	}
	
	private void initViews() {
		setTitle("测试实时流量监控悬浮窗");
		View button = findViewById(R.id.button_confirm);
		button.setOnClickListener(this);
		valueEdit = (EditText)findViewById(R.id.editText1);
		trafficValueText = (TextView)findViewById(R.id.text_traffic_value);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_confirm:
			String value = valueEdit.getText().toString();
			if(!TextUtils.isEmpty(value)) {
				try {
					// Long.valueOf also accepts negative numbers, which are passed through
					// unchanged.
					TrafficMonitor.setFixedSpeed(Long.valueOf(value));
				} catch (NumberFormatException e) {
					UIUtils.showToast(-1, "Invalid speed value");
				}
			}else {
				TrafficMonitor.setFixedSpeed(-1l);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void update(Observable observable, Object object) {
		// Shows the monitor's value through its toString. A null value would throw here.
		trafficValueText.setText(object.toString());
	}
}
