package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Stand-in for the Umeng share SDK's share service (not served by any registry). There are no
 * platform accounts here: a post hands the share text to the system's share sheet and reports
 * 200 once it opened, 510 when no app can take it.
 */
public class UMSocialService {
    private String content;

    public void setShareContent(String content) {
        this.content = content;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(send, platform.name());
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int code = 200;
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            code = 510;
        }
        listener.onComplete(platform, code, new SocializeEntity());
    }
}
