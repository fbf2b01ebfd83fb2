/*
 * Base for one stage of a network check. NetworkCheckThread resets, wires and begins each step,
 * then polls getNextAction until the step continues or stops. Events go out through the listener
 * set by the thread.
 */
package com.dalvolin.husubao.netcheck;

/**
 * 网络检查步骤
 */
public abstract class NetCheckStep {

    /**
     * 无动作（继续保持当前状态）
     */
    public static final int STATUS_NONE = 0;
    /**
     * 开始下一步的检查
     */
    public static final int STATUS_CONTINUE = 1;
    /**
     * 停止网络检查
     */
    public static final int STATUS_STOP = 2;

    private NetCheckListener listener;

    public NetCheckStep() {
    }

    public void setListener(NetCheckListener listener) {
        this.listener = listener;
    }

    /**
     * setListener must have been called first; NetworkCheckThread.handleStart does this before
     * begin.
     */
    protected void dispatchEvent(int stepId, boolean success, String desc) {
        this.listener.onEvent(new NetCheckEvent(stepId, success, desc));
    }

    /**
     * 停止此步检查
     */
    abstract public void stop();

    /**
     * 开始此步检查
     */
    abstract public void begin();

    abstract public void reset();

    /**
     * 获取下一个动作
     * @return 当值等于NetCheckStep.STATUS_CONTINUE时，更进到下一步。
     */
    abstract public int getNextAction();

}
