package com.dalvolin.husubao.nodes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the acceleration nodes (servers that can't be had here): on each given loopback
 * address it answers the delay probe, a UDP datagram to port 9000, by sending the datagram back.
 * It does nothing else a node does. Started by the tests that need it; run alone with
 * {@code java com.dalvolin.husubao.nodes.NodeStandIn [ip ...]} (default 127.0.0.1 127.0.0.2).
 */
public final class NodeStandIn {

    public static final int PORT = 9000;

    private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
    private final List<Thread> threads = new ArrayList<Thread>();

    private NodeStandIn() {
    }

    public static NodeStandIn start(String... ips) throws IOException {
        NodeStandIn nodes = new NodeStandIn();
        try {
            for (String ip : ips) {
                final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, PORT));
                nodes.sockets.add(socket);
                Thread thread = new Thread("node " + ip) {
                    @Override
                    public void run() {
                        byte[] buffer = new byte[64];
                        while (!socket.isClosed()) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            try {
                                socket.receive(packet);
                                socket.send(packet);
                            } catch (IOException e) {
                                // closed by stop(), or one bad datagram
                            }
                        }
                    }
                };
                thread.setDaemon(true);
                nodes.threads.add(thread);
                thread.start();
            }
        } catch (IOException e) {
            nodes.stop();
            throw e;
        }
        return nodes;
    }

    public void stop() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
        for (Thread thread : threads) {
            try {
                thread.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args : new String[] {"127.0.0.1", "127.0.0.2"});
        System.out.println("nodes answer on UDP port " + PORT + "; stop with Ctrl-C");
        Thread.sleep(Long.MAX_VALUE);
    }
}
