/*
 * A Runnable task contract that adds start, pause, resume and stop callbacks.
 */
package com.dalvolin.husubao.ui.speedmeter;

/**
 * 表示一个测速任务
 */
interface SpeedTestTask extends Runnable {

    void onStart();

    void onPause();

    void onResume();

    void onStop();
}
