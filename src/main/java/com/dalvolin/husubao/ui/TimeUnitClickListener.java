/*
 * Reads a number of seconds from the debug screen's time-unit field and sets it as
 * IdleBoostReminder's interval in milliseconds. It shows a toast with the value, or an error toast
 * if the text cannot be parsed.
 */
package com.dalvolin.husubao.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.thread.IdleBoostReminder;

/**
 * 时间单位设置按钮的事件监听
 */
class TimeUnitClickListener implements View.OnClickListener {

    final Debug owner;

    TimeUnitClickListener(Debug owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            EditText editText = (EditText)owner.findViewById(R.id.time_unit_value);
            // The value is whole seconds, so "30" becomes an interval of 30000 ms. Empty text,
            // decimals or letters make parseLong throw, which goes to the catch block.
            long l = Long.parseLong(editText.getText().toString());
            Toast.makeText(owner, String.format("时间单位设置成%ds", l), Toast.LENGTH_LONG).show();
            // The toast is shown before the interval is set. If anything here throws, the user
            // sees the success toast and then the error toast.
            IdleBoostReminder.setInterval(l * 1000);
        } catch (Exception ignored) {
            Toast.makeText(owner, "时间单位只接受数字", Toast.LENGTH_LONG).show();
        }
    }
}
