/*
 * Detail screen for one speed test record read from the intent: it fills speed, delay, pass rate,
 * network type and time, and shares a summary to QQ or WeChat. One click listener serves both
 * share buttons and picks the platform from the clicked view's id. The record stays in a field
 * because the share text is built from it later.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.SpeedTestHistory.SpeedTestRecord;
import com.dalvolin.husubao.ui.BaseActivity;
import com.dalvolin.husubao.ui.ShareListener;
import com.dalvolin.husubao.utils.StringUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.util.Date;

/**
 * 测速结果详情：显示以 "speedtestData" 传入的一条测速记录，并可分享
 */
public class SpeedTestDetailsActivity extends BaseActivity {

    private SpeedTestRecord record;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speedtest_result_details);
        setPageTitle("测速结果");
        record = (SpeedTestRecord) getIntent().getSerializableExtra("speedtestData");
        // Speed is stored in bytes per second and shown in KB/s, as in the history list.
        setText(R.id.speed_value, String.format("%dKB/s", record.speed >> 10));
        setText(R.id.delay_value, String.format("%dms", record.delay));
        setText(R.id.pass_value, String.format("%d%%", record.pass));
        setText(R.id.text_net_name, record.netType.toString());
        setText(R.id.text_time, StringUtils.formatDateTime(new Date(record.time)));
        View.OnClickListener shareClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any view other than share_qq, here only share_weixin, shares to WeChat.
                share(v.getId() == R.id.share_qq ? SHARE_MEDIA.QQ : SHARE_MEDIA.WEIXIN);
            }
        };
        findViewById(R.id.share_weixin).setOnClickListener(shareClick);
        findViewById(R.id.share_qq).setOnClickListener(shareClick);
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private void share(SHARE_MEDIA platform) {
        // The share text repeats speed and delay with the same KB/s conversion as the screen.
        UMSocialService service = UMServiceFactory.getUMSocialService("com.umeng.share");
        service.setShareContent(String.format("我刚刚测了网速：下载速度%dKB/s，网络延迟%dms，快来试试吧！",
                record.speed >> 10, record.delay));
        service.postShare(this, platform, new ShareListener(this));
    }
}
