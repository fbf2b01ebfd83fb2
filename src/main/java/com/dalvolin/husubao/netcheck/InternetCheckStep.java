package com.dalvolin.husubao.netcheck;

import com.dalvolin.husubao.thread.HttpChecker;

/**
 * Second step: a HEAD request to a web site through HttpChecker. getNextAction returns NONE while
 * the request runs, then CONTINUE when the site answered and STOP when it did not.
 */
public class InternetCheckStep extends NetCheckStep {

    private static final String HOST = "www.baidu.com";
    private static final long TIMEOUT_MS = 5000;

    private HttpChecker checker;

    @Override
    public void stop() {
        this.checker = null;
    }

    @Override
    public void begin() {
        this.checker = new HttpChecker(HOST, 80, TIMEOUT_MS);
        this.checker.start();
    }

    @Override
    public void reset() {
        this.checker = null;
    }

    @Override
    public int getNextAction() {
        if (this.checker == null || this.checker.isAlive()) {
            return STATUS_NONE;
        }
        boolean reachable = this.checker.isReachable();
        dispatchEvent(NetCheckEvent.STEP_INTERNET_CHECK, reachable, reachable ? "网络连接正常" : "无法访问互联网");
        return reachable ? STATUS_CONTINUE : STATUS_STOP;
    }
}
