package com.dalvolin.husubao.resource;

/**
 * 表示一个可以释放资源的接口。
 *
 * 1. 当释放后，可以再次接受使用  2 . 一旦释放之后，持有这个接口的对象是可以回收的。 即：释放的是内部的组件。
 */
public interface Releasable {

    /**
     * 释放对象占用的资源
     */
    void release();
}
