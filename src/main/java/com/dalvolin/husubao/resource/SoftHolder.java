/*
 * Keeps its value through a SoftReference, so the collector may reclaim it under memory pressure
 * and get() then recreates it.
 */
package com.dalvolin.husubao.resource;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

public abstract class SoftHolder<T>  extends ReferenceHolder<T>  {

    @Override
    protected Reference<T> toReference(T resource) {
        return new SoftReference<T>(resource);
    }
}
