/*
 * Shows a screen offering to start the VPN service through the startVpn logic inherited from
 * Activity_VpnStarter. onCreate reads the flow and month extras before inflating the layout, since
 * initViews builds the message from them. The exit image and the start text each log the user's
 * choice, tagged by the "don't prompt again" check box, then either finish the screen or pass a
 * RocketStartTask to startVpn.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.ui.view.RocketView;
import com.dalvolin.husubao.utils.StringUtils;

/**
 * 火箭dialog
 */

public class RocketDialog extends Activity_VpnStarter implements View.OnClickListener {

    RocketView rocketView;
    private TextView rocketText;
    private TextView rocketNowText;
    private ImageView exitImage;
    private CheckBox promptCheckBox;
    private long flow;
    private int month;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Missing extras default to 0, which makes buildMessage leave out the savings line.
        flow = intent.getLongExtra("flow", 0);
        month = intent.getIntExtra("month", 0);
        setContentView(R.layout.rocket_dialog_new);
        initViews();
    }

    private void initViews() {
        rocketView = (RocketView) findViewById(R.id.iv_rocket);
        rocketText = (TextView) findViewById(R.id.tv_rocket);
        rocketNowText = (TextView) findViewById(R.id.tv_rocket_now);
        exitImage = (ImageView) findViewById(R.id.image_exit);
        rocketText.setText(buildMessage());
        exitImage.setOnClickListener(this);
        rocketNowText.setOnClickListener(this);
        promptCheckBox = (CheckBox) findViewById(R.id.check_prompt);
        promptCheckBox.setOnCheckedChangeListener(new RocketCheckedListener(this));
        rocketView.setOnLaunchSucceededCallback(new RocketFinishTask(this));
    }

    private String buildMessage() {
        final StringBuffer sb = new StringBuffer(256);
        sb.append("网速大师已准备好为您加速省流量。快快开启服务吧！");
        // The savings line is added only when both flow and month are positive; for month 3 it
        // adds a blank line, "3月份已节省流量", then the value and unit from StringUtils.FlowString(flow,
        // 2).
        if (flow > 0 && month > 0) {
            sb.append("\n\n");
            sb.append(month);
            sb.append("月份");
            sb.append("已节省流量");
            StringUtils.FlowString flowString = new StringUtils.FlowString(flow, 2);
            sb.append(flowString.value);
            sb.append(flowString.unit);
        }
        return sb.toString();
    }

    /**
     * The start button is disabled once the rocket is about to rise, so it cannot start again.
     */
    void prepareLaunch() {
        rocketNowText.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_exit: {
                String tag = promptCheckBox.isChecked() ? "放弃并不再提示" : "放弃";
                // Both buttons record the same event ids 28 and 2; only the tag tells exit from
                // start and whether the check box was ticked.
                UserActionManager.INSTANCE.recordEvent(28, 2, tag);
                finish();
                break;
            }
            case R.id.tv_rocket_now: {
                String tag = promptCheckBox.isChecked() ? "开启并不再提示" : "开启";
                UserActionManager.INSTANCE.recordEvent(28, 2, tag);
                startVpn(new RocketStartTask(this, false));
                break;
            }
        }
    }
}
