package com.dalvolin.husubao.resource;

/**
 * 一般用于缓存组件资源（如：Bitmap）
 */
public abstract class ResourceHolder<T> implements Releasable {

    /**
     * 获取缓存的对象。如果当前没有，则加载然后返回。
     */
    abstract public T get();
}
