package com.dalvolin.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the speed-test download server (ui/speedtest/SpeedTestTask talks to it over a raw
 * socket; the real one can't be had). It listens on loopback, reads the request
 * "GET path HTTP/1.1\r\nHost:host\r\n\r\n", and answers the served path with "HTTP/1.1 200 OK" and
 * a 10 MiB file, streamed at the given rate as a link of that speed would deliver it
 * (0 = as fast as loopback goes). Any other path gets a 404 and is closed. Point the test at it
 * with FragmentSpeedTest.setServers (the list the Debug screen edits).
 */
public class SpeedTestServer {

    public static final String PATH = "/d/speedfile_10m";
    public static final int FILE_SIZE = 10 * 1024 * 1024;

    private final int bytesPerSecond;
    private final ServerSocket serverSocket;

    public SpeedTestServer(int port, int bytesPerSecond) throws IOException {
        this.bytesPerSecond = bytesPerSecond;
        this.serverSocket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("SpeedTestServer") {
            @Override
            public void run() {
                acceptLoop();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread("SpeedTestServer-conn") {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                };
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try {
            String path = readRequestPath(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!PATH.equals(path)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                    + FILE_SIZE + "\r\n\r\n").getBytes("US-ASCII"));
            stream(out);
        } catch (IOException e) {
            // the client closed the connection once it had measured enough
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** Reads the head up to the empty line and returns the path of its request line. */
    private static String readRequestPath(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c < 0) throw new IOException("request ended early");
            head.append((char) c);
        }
        String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
        return requestLine.length == 3 && requestLine[0].equals("GET") ? requestLine[1] : null;
    }

    private void stream(OutputStream out) throws IOException {
        byte[] chunk = new byte[16 * 1024];
        long start = System.nanoTime();
        long sent = 0;
        while (sent < FILE_SIZE) {
            int n = (int) Math.min(chunk.length, FILE_SIZE - sent);
            out.write(chunk, 0, n);
            sent += n;
            if (bytesPerSecond > 0) {
                long due = start + sent * 1000000000L / bytesPerSecond;
                long wait = (due - System.nanoTime()) / 1000000L;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        out.flush();
    }
}
