/*
 * Message handler that reaches its target only through a weak reference, so queued messages do not
 * keep the target alive.
 */
package com.dalvolin.husubao.resource;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用的一个使用案例
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> ref;

    public  WeakHandler(T bind) {
        this.ref = new WeakReference<T>(bind);
    }

    public void clearRef() {
        this.ref.clear();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive after the target is collected, or after clearRef, are dropped
        // without calling onMessage.
        T bind = this.ref.get();
        if (bind != null) {
            onMessage(bind, msg);
        }
    }

    /**
     * 子类需要重载此函数来处理消息
     *
     * @param bind 要操作的对象
     * @param msg 消息
     */
    protected abstract void onMessage(T bind, Message msg);
}
