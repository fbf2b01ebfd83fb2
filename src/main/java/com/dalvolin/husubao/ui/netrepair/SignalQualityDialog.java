/*
 * Dialog shown when the network is found healthy, listing the current network's type and name and
 * the signal value set by the caller. Its content is built in onCreate, which runs on first show,
 * so setSignalStrength must be called before show for the value to appear.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.NetworkType;

public class SignalQualityDialog extends Dialog {

    /** 信号强度 */
    private int signalStrength = 0;

    public SignalQualityDialog(Context context) {
        super(context, R.style.dialog_speed_test_result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dlg_net_detect_succeed, null);
        // Content fills the whole dialog window; the look beyond that comes from the style passed
        // in the constructor.
        addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT));
        layout.findViewById(R.id.button_close).setOnClickListener(new CloseButtonListener(this));

        NetworkType net = NetworkType.current();
        // Shown as type name and network name joined by a slash.
        setTextOrHide(layout, R.id.text_net_name, String.format("%s/%s", net.getTypeName(), net.name));

        // 信号强度
        setTextOrHide(layout, R.id.text_network_quality, String.format("信号强度（%s）:", net.getTypeName()) + signalStrength + "dBm");
    }

    private void setTextOrHide(View layout, int viewId, CharSequence text) {
        TextView tv = (TextView) layout.findViewById(viewId);
        // Null hides the view; String.format and string concatenation never return null, so both
        // calls in onCreate set text.
        if (text == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    /**
     * 设置信号强度
     */
    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }
}
