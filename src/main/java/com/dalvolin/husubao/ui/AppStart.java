/*
 * Shows the launch screen for one second, makes sure the shared app list controller is
 * initialized, then opens the guide or the main screen and closes itself. The delayed step is
 * posted to a Handler on the main thread, and onDestroy removes it, so a launch screen closed
 * early opens nothing.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.thread.AppListController;

/**
 * 启动页：显示启动画面，初始化应用，然后进入新手引导页（首次）或主界面
 */
public class AppStart extends BaseActivity {

    /** 启动画面显示的时长（毫秒） */
    private static final long SHOW_TIME = 1000;

    private final Handler handler = new Handler();

    private final Runnable startNext = new Runnable() {
        @Override
        public void run() {
            // The guide only until the main screen has been entered once.
            Class<?> next = AppSettings.getInstance().isFirstEnterMain() ? Guide.class : MainActivity.class;
            startActivity(new Intent(AppStart.this, next));
            // Finishing removes the launch screen from the back stack, so Back from the next
            // screen does not return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_start);
        // Normal launch; the boot receiver passes 1 and the service 2.
        if (!AppListController.getInstance().isInitialized()) {
            AppListController.getInstance().init(0);
        }
        handler.postDelayed(startNext, SHOW_TIME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(startNext);
    }
}
