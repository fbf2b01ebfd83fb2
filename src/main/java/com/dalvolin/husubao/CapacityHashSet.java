/*
 * Thin HashSet subclass whose second constructor hands an initial capacity straight to HashSet.
 */
package com.dalvolin.husubao;

import java.util.HashSet;

/**
 * 可指定初始容量的 HashSet
 */
public class CapacityHashSet<E> extends HashSet<E> {

    public CapacityHashSet() {
        super();
    }

    public CapacityHashSet(int capacity) {
        super(capacity);
    }
}
