/*
 * Floating-window settings screen that, beyond BaseActivity setup, only sets its title text.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;

/**
 * 悬浮窗设置
 */

public class SetFloatWindowActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText("悬浮窗设置");
    }
}
