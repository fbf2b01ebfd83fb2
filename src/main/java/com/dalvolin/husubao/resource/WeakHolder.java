/*
 * Holds the value weakly, so it can be reclaimed as soon as nothing else holds it strongly, and
 * get() may recreate it often.
 */
package com.dalvolin.husubao.resource;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * ReferenceHolder的实现之一，使用WeakReference来持有资源
 *
 * 此处采用弱引用
 */
public abstract class WeakHolder<T> extends ReferenceHolder<T> {

    @Override
    protected Reference<T> toReference(T resource) {
        return new WeakReference<T>(resource);
    }
}
