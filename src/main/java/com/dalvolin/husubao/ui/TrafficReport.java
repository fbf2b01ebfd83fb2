/*
 * Displays a monthly traffic-saving report for the info item named by a UUID in the launching
 * intent. The report comes from InfoManager. The month and amount come from its last monthly
 * report when that report is valid, and otherwise from a comma-separated context extra. The saved
 * amount is shown with its unit, an app list fills the ListView, and a percentile line and a tip
 * are chosen from the saved megabytes.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.data.MonthlyReport;
import com.dalvolin.husubao.ui.adapter.TrafficReportAdapter;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.UUID;

public class TrafficReport extends BaseActivity {

    private ListView appList;
    private TextView monthText;
    private TextView trafficText;
    private TextView unitText;
    private TextView userText;
    private TextView messageText;
    private InformationData report;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before bindReport writes to them.
        initViews();

        this.report = reportFromIntent(this.getIntent());
        if (this.report == null) {
            // With no matching report, the screen shows a toast and closes at once.
            UIUtils.showToast(13, "无法显示流量节省简报");
            this.finish();
        } else {
            bindReport();
            setTitle("流量月报");
        }
    }

    private static InformationData reportFromIntent(Intent intent) {
        // The two longs are the UUID's most and least significant bits.
        long big = intent.getLongExtra("uuid_m", 0);
        long little = intent.getLongExtra("uuid_l", 0);
        UUID uuid = new UUID(big, little);
        return InfoManager.INSTANCE.getInfo(uuid);
    }

    private void bindReport() {
        int year, month;
        long spared;
        final MonthlyReport mr = this.report.getLastMonthReport();
        // The stored report is used only when its year and month are positive. Otherwise context
        // must hold at least three comma-separated numbers, namely year, month and saved amount,
        // or parsing throws.
        if (mr != null && mr.year > 0 && mr.month > 0) {
            year = mr.year;
            month = mr.month;
            spared = mr.spared;
        } else {
            String[] s = getIntent().getStringExtra("context").split(",");
            year = Integer.valueOf(s[0]);
            month = Integer.valueOf(s[1]);
            spared = Long.valueOf(s[2]);
        }
        this.monthText.setText(String.format("%d-%d 流量节省", year, month));
        final StringUtils.FlowString flowString = new StringUtils.FlowString(spared, 2);
        unitText.setText(flowString.unit);
        trafficText.setText(flowString.value);
        // With no monthly report, the adapter receives null in place of an app list.
        TrafficReportAdapter adapter = new TrafficReportAdapter(this, mr == null ? null : mr.getAppSparedList());
        appList.setAdapter(adapter);
        this.showMessage(spared);
    }

    private void showMessage(long spared) {
        String msg1, msg2;
        // Integer division by 1048576 gives whole megabytes, truncated, so 1.9 MB counts as 1.
        long sparedM = spared / 1048576;
        // Brackets map megabytes to a percentile. Up to 2 gives 1, and 3 to 10 gives the megabyte
        // count itself. 11 to 40 gives 20 plus a third of the excess over 10, so 25 gives 25. 41
        // to 100 gives 60 plus a third over 40, so 100 gives 80. 101 to 200 gives 80 plus a tenth
        // over 100, so 150 gives 85. Anything else, including minus one megabyte or less, shows
        // 99.
        if (2 >= sparedM && sparedM >= 0) {
            msg1 = "您已经击败了1%的用户";
            msg2 = "网速大师提醒您：保持服务一直开启，才能节省更多流量哦。";
        } else if (5 >= sparedM && sparedM > 2) {
            msg1 = "您已经击败了" + sparedM + "%的用户";
            msg2 = "网速大师提醒您：保持服务一直开启，才能节省更多流量哦。";
        } else if (10 >= sparedM && sparedM > 5) {
            msg1 = "您已经击败了" + sparedM + "%的用户";
            msg2 = "网速大师提醒您：保持服务一直开启，才能节省更多流量哦。";
        } else if (40 >= sparedM && sparedM > 10) {
            msg1 = "您已经击败了" + (20 + (sparedM - 10) / 3) + "%的用户";
            msg2 = "还不错哦，继续加油，节省更多流量";
        } else if (100 >= sparedM && sparedM > 40) {
            msg1 = "您已经击败了" + (60 + (sparedM - 40) / 3) + "%的用户";
            msg2 = "还不错哦，继续加油，节省更多流量";
        } else if (200 >= sparedM && sparedM > 100) {
            msg1 = "您已经击败了" + (80 + (sparedM - 100) / 10) + "%的用户";
            msg2 = "我可以称您为省流量大神吗？";
        } else {
            int percent = (int) ((sparedM - 100) / 10 + 80);
            msg1 = "您已经击败了99%的用户";
            msg2 = "我可以称您为省流量大神吗？";
        }
        userText.setText(msg1);
        messageText.setText(msg2);
    }

    private void initViews() {
        setContentView(R.layout.traffic_report);
        appList = (ListView)findViewById(R.id.list_app);
        monthText = (TextView)findViewById(R.id.text_month);
        userText = (TextView)findViewById(R.id.text_user);
        trafficText = (TextView)findViewById(R.id.text_traffic);
        unitText = (TextView)findViewById(R.id.text_traffic_unit);
        messageText = (TextView) findViewById(R.id.text_message);
    }
}
