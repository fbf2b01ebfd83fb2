package com.dalvolin.husubao;

/**
 * init, start and stop do nothing; calling them has no effect.
 */
public class SingletonStub {

    public static final SingletonStub INSTANCE = new SingletonStub();

    public static void init() {
    }

    private SingletonStub() {
    }

    public void start() {
        // nothing to do
    }

    public void stop() {
        // nothing to do
    }

}
