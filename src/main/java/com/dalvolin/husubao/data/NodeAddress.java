/*
 * Immutable four-part IPv4 address; Sender.setNodeIp sends its dotted form to the engine.
 */
package com.dalvolin.husubao.data;

/**
 * 节点的 IPv4 地址
 */
public class NodeAddress {

    private final int a, b, c, d;

    public NodeAddress(int a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    /**
     * @return 点分形式，如 "127.0.0.1"
     */
    @Override
    public String toString() {
        // Parts are printed as given, with no range check.
        return a + "." + b + "." + c + "." + d;
    }
}
