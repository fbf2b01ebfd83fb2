/*
 * FlowStore variant whose addFlow, flush and ensureLoaded do nothing, so restored archive data can
 * be read without being changed or written.
 */
package com.dalvolin.husubao.data;

/**
 * 一个什么都不做的 FlowStore
 */
class NoOpFlowStore extends FlowStore {

    protected NoOpFlowStore() {
        super();
    }


    @Override
    public MonthlyReport flush() {
        return null;
    }


    @Override
    public MonthlyReport addFlow(String appName, int value) {
        return null;
    }


    @Override
    public boolean ensureLoaded() {
        return false;
    }
}
