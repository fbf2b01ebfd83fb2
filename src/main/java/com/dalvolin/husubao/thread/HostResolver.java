/*
 * Resolves one host name through DNS on its own thread; once the thread has ended, getAddress
 * returns the result, or null if the name could not be resolved.
 */
package com.dalvolin.husubao.thread;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * @brief 根据DNS解析网址IP
 */
public class HostResolver extends Thread {

    private final String host;

    private InetAddress address;

    public HostResolver(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            this.address =  InetAddress.getByName(this.host);
        } catch (UnknownHostException e) {
        }
    }

    public InetAddress getAddress() {
        return this.address;
    }

}
