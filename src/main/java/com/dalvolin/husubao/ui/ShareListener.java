/*
 * Reports the outcome of a social share from the speed-test details screen. It maps the response
 * code given on completion to a toast, and on success it also closes the activity.
 */
package com.dalvolin.husubao.ui;

import android.widget.Toast;

import com.dalvolin.husubao.ui.speedtest.SpeedTestDetailsActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享监听
 */
public class ShareListener implements SocializeListeners.SnsPostListener {

    final SpeedTestDetailsActivity owner;

    public ShareListener(SpeedTestDetailsActivity owner) {
       this.owner = owner;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
        // Code 200 shows a success toast and finishes the activity. Code 510 shows a failure toast
        // and leaves the screen open. Any other code does nothing.
        if (eCode == 200) {
            Toast.makeText(owner, "分享成功", Toast.LENGTH_SHORT).show();
            owner.finish();
        } else if (eCode == 510) {
            Toast.makeText(owner, "分享失败", Toast.LENGTH_SHORT).show();
        }
    }
}
