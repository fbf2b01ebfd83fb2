package com.dalvolin.husubao.ui;

/**
 * The app's shared cached thread pool, under both call forms: ThreadPools.getExecutor() and
 * ThreadPools.ExecutorHolder.getExecutor() give the pool of ui.speedmeter.ExecutorHolder.
 */
public class ThreadPools extends com.dalvolin.husubao.ui.speedmeter.ExecutorHolder {

    public static class ExecutorHolder extends com.dalvolin.husubao.ui.speedmeter.ExecutorHolder {
    }
}
