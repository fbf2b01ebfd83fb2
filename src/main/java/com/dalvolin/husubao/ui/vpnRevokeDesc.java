package com.dalvolin.husubao.ui;

import android.os.Bundle;

import com.dalvolin.husubao.R;

/**
 * Explains how to keep the acceleration service from being cleared (message type 5).
 */
public class vpnRevokeDesc extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_revoke_desc);
        setTitleText("防止加速服务被中断");
    }
}
