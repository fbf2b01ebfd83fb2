package com.dalvolin.husubao.utils;

import android.util.Log;

import com.dalvolin.husubao.service.HuDalvoLinService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the native VPN engine (the library behind this JNI class, not in the tree and not
 * rebuilt). It does NOT forward packets: it only holds the tunnel fd it is given, so while the
 * tunnel is up the device has no traffic through it. It answers from what it was sent: the
 * network-rights check, the node and accelerated-app lists it holds, a per-session traffic report
 * (saved bytes per listed uid; nothing is compressed here, so 0), and the game delay to the
 * current node (UDP ping to port 9000) every 2 s while flag 16 is on, and once for each game it
 * is told of (the node the game goes through). It keeps no connection log and no connect/process
 * times, so those answers are empty arrays. A compress level it is given goes to the log (tag
 * VPNJni).
 */
public final class VPNJni {

    private static final int FLAG_16 = 16;
    private static final int NODE_PORT = 9000;

    private static final ConcurrentLinkedQueue<String> reports = new ConcurrentLinkedQueue<String>();
    private static volatile List<String> nodes = new ArrayList<String>();
    private static volatile String forcedNode;
    private static final Set<Integer> appUids = new LinkedHashSet<Integer>();
    private static final Map<String, Integer> nodeDelays = new HashMap<String, Integer>();
    private static volatile int flags;
    private static int flowSession = -1;
    private static int vpnFd = -1;
    private static int logLevel;
    private static Thread delayThread;

    private VPNJni() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static synchronized void start(String nodeList, int networkClass) {
        setNodeList(nodeList);
        delayThread = new Thread("engine delay") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    if ((flags & FLAG_16) != 0) {
                        String node = currentNode();
                        int delay = node == null ? -1 : ping(node);
                        if (delay >= 0) {
                            reports.add("delay " + delay);
                        }
                    }
                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        delayThread.setDaemon(true);
        delayThread.start();
    }

    public static synchronized void stop() {
        if (delayThread != null) {
            delayThread.interrupt();
            delayThread = null;
        }
    }

    public static synchronized void setVpnFd(int fd) {
        vpnFd = fd;
    }

    public static void setNetworkClass(int networkClass) {
    }

    /** "ip1,ip2,...," */
    public static void setNodeList(String nodeList) {
        List<String> list = new ArrayList<String>();
        for (String ip : nodeList.split(",")) {
            if (ip.trim().length() > 0) {
                list.add(ip.trim());
            }
        }
        nodes = list;
    }

    /** Entries "type:uid:webp:port," with type 1 = app, 2 = game. */
    public static synchronized void setAppList(String appList) {
        appUids.clear();
        for (String entry : appList.split(",")) {
            String[] parts = entry.split(":");
            if (parts.length > 1) {
                appUids.add(Integer.parseInt(parts[1]));
            }
        }
    }

    public static void setInstalledApps(String apps) {
    }

    public static void addInstalledApp(int uid, String packageName) {
    }

    /** A game found goes through the current node: reported as "top nodeIp uid ms". */
    public static void onAppFound(int uid, boolean game) {
        String node = currentNode();
        int delay = game && node != null ? ping(node) : -1;
        if (delay >= 0) {
            reports.add("top " + node + " " + uid + " " + delay);
        }
    }

    public static void setScreenOn(boolean on) {
    }

    public static void periodicCheck() {
    }

    public static void setCompressLevel(int level) {
        Log.i("VPNJni", "compress level " + level);
    }

    public static void setCompressEnabled(boolean enabled) {
    }

    public static void setAnalyzeIp(String ip) {
    }

    public static void setAnalyzeTarget(String target) {
    }

    public static void setNodeIp(String ip) {
        forcedNode = ip;
    }

    public static void setSuperMode(int seconds) {
    }

    public static void setFlags(int newFlags) {
        flags = newFlags;
    }

    public static synchronized void startFlowCount(int sessionId) {
        flowSession = sessionId;
    }

    public static synchronized void stopFlowCount(int sessionId) {
        if (flowSession == sessionId) {
            flowSession = -1;
        }
    }

    public static synchronized void reportFlowCount(int sessionId) {
        if (flowSession != sessionId) {
            return;
        }
        StringBuilder flows = new StringBuilder();
        for (int uid : appUids) {
            flows.append(flows.length() > 0 ? "," : "").append(uid).append("=0");
        }
        reports.add("flows " + sessionId + " " + flows);
        flowSession = -1;
    }

    /** The app may use the network when it can open a socket towards its first node. */
    public static boolean checkNetRights() {
        String node = currentNode();
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(node == null ? "127.0.0.1" : node), NODE_PORT);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getLogs() {
        return "[]";
    }

    public static synchronized String getNodes() {
        StringBuilder json = new StringBuilder("[");
        for (String ip : nodes) {
            Integer delay = nodeDelays.get(ip);
            json.append(json.length() > 1 ? "," : "").append("{\"ip\":\"").append(ip).append("\",\"delay\":")
                    .append(delay == null ? 0 : delay).append(",\"http\":0,\"game\":0}");
        }
        return json.append("]").toString();
    }

    public static String getConnectTimes() {
        return "[]";
    }

    public static String getProcessTimes() {
        return "[]";
    }

    /** Next report for the Java side, or null. */
    public static String poll() {
        return reports.poll();
    }

    private static String currentNode() {
        List<String> list = nodes;
        return forcedNode != null ? forcedNode : (list.isEmpty() ? null : list.get(0));
    }

    /** Round trip of the 8-byte ping in ms, -1 without an answer within a second. */
    private static int ping(String ip) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            HuDalvoLinService.protectDatagramSocket(socket);
            socket.setSoTimeout(1000);
            byte[] ping = {1, 0, 2, 0, 0, 0, 0, 0};
            long begin = System.currentTimeMillis();
            socket.send(new DatagramPacket(ping, ping.length, InetAddress.getByName(ip), NODE_PORT));
            socket.receive(new DatagramPacket(new byte[64], 64));
            int delay = (int) (System.currentTimeMillis() - begin);
            synchronized (VPNJni.class) {
                nodeDelays.put(ip, delay);
            }
            return delay;
        } catch (Exception e) {
            return -1;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
