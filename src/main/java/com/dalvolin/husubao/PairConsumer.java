/*
 * Callback taking a value together with an extra parameter, returning nothing.
 */
package com.dalvolin.husubao;

public interface PairConsumer<V, P> {

    public void accept(V value, P param);

}
