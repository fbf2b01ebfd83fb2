/*
 * Hands out one cached thread pool, created on the first call that finds none and returned by
 * later calls.
 */
package com.dalvolin.husubao.ui.speedmeter;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * CachedThreadPool的单件
 */
public class ExecutorHolder {

    private static Executor executor;

    public static Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }
}
