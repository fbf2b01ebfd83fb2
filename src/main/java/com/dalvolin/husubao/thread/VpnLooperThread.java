/*
 * Runs the native VPN engine on its own thread. Callers on any thread use Sender or the static
 * helpers to put a command code and payload on one static MessageQueue. The looper thread drains
 * that queue and applies each command to VPNJni. It then polls engine report lines and routes them
 * to AppListController or LockScreenFlowManager, sleeping 50 ms between rounds. Because the queue
 * is static, commands sent before start(), or between stop() and the next start(), wait for the
 * next looper.
 */
package com.dalvolin.husubao.thread;

import android.os.Handler;
import android.util.SparseArray;

import com.dalvolin.husubao.PairConsumer;
import com.dalvolin.husubao.data.NodeAddress;
import com.dalvolin.husubao.ui.LockScreenFlowManager;
import com.dalvolin.husubao.utils.VPNJni;

/**
 * Java front of the native VPN engine. Commands come in through the sender's queue and are
 * applied to the engine on this thread; engine reports are read on the same thread and handed on.
 * The sender works before start(): what it is told waits in the queue until the thread runs.
 * It is a Runnable holding its thread, since a Thread subclass cannot have a static stop().
 */
public class VpnLooperThread implements Runnable {

    /**
     * Each command code pairs Sender methods with one branch of processCommand. The payload type
     * that branch casts to must match what the sender enqueued.
     */
    private static final int CMD_VPN_FD = 1;
    private static final int CMD_NETWORK_CLASS = 2;
    private static final int CMD_NODE_LIST = 3;
    private static final int CMD_APP_LIST = 4;
    private static final int CMD_INSTALLED_APPS = 5;
    private static final int CMD_APP_INSTALLED = 6;
    private static final int CMD_GAME_FOUND = 7;
    private static final int CMD_APP_FOUND = 8;
    private static final int CMD_SCREEN_ON = 9;
    private static final int CMD_PERIODIC_CHECK = 10;
    private static final int CMD_COMPRESS_LEVEL = 11;
    private static final int CMD_COMPRESS_ENABLED = 12;
    private static final int CMD_ANALYZE_IP = 13;
    private static final int CMD_ANALYZE_TARGET = 14;
    private static final int CMD_NODE_IP = 15;
    private static final int CMD_FLOW_START = 16;
    private static final int CMD_FLOW_STOP = 17;
    private static final int CMD_FLOW_REPORT = 18;
    private static final int CMD_NET_RIGHTS = 19;
    private static final int CMD_LOGS = 20;
    private static final int CMD_NODES = 21;
    private static final int CMD_CONNECT_TIMES = 22;
    private static final int CMD_PROCESS_TIMES = 23;
    private static final int CMD_SUPER_MODE = 24;
    private static final int CMD_FLAGS = 25;

    /**
     * One bit in the flags word. flags keeps all bits, so each change sends the whole word.
     */
    private static final int FLAG_16 = 16;

    /**
     * Static so that commands outlive any one looper instance and reach whichever thread runs
     * next.
     */
    private static final MessageQueue queue = new MessageQueue();
    private static final Sender sender = new Sender(queue);
    private static VpnLooperThread instance;
    /**
     * Changed only inside the synchronized enable and disable methods, so the class lock guards
     * it.
     */
    private static int flags;

    private final Thread thread = new Thread(this, "VpnLooperThread");
    /**
     * Thread of the instance this one replaced; run waits for it to end before starting the
     * engine.
     */
    private Thread previous;
    private final String nodeList;
    private final int networkClass;
    /**
     * volatile so the write in stop(), made on another thread, is seen by the loop.
     */
    private volatile boolean running = true;

    private VpnLooperThread(String nodeList, int networkClass) {
        this.nodeList = nodeList;
        this.networkClass = networkClass;
    }

    /**
     * The same Sender is returned every time, and it can be used before start().
     */
    public static Sender getSender() {
        return sender;
    }

    /**
     * Starts the engine once; a later call while it runs changes nothing.
     */
    public static synchronized void start(String nodeList, int networkClass) {
        // A new looper is made when there is none, when the current one was told to stop, or when
        // its thread has ended. Example: start, stop, start gives a second instance whose previous
        // is the first thread, even if that thread is still finishing.
        if (instance == null || !instance.running || !instance.thread.isAlive()) {
            VpnLooperThread old = instance;
            instance = new VpnLooperThread(nodeList, networkClass);
            instance.previous = old == null ? null : old.thread;
            instance.thread.start();
        }
    }

    /**
     * Asks the thread to end and returns at once.
     */
    public static synchronized void stop() {
        if (instance != null) {
            // running goes false before the interrupt, so the loop ends after its current round
            // instead of sleeping again; VPNJni.stop() then runs at the end of run.
            instance.running = false;
            instance.thread.interrupt();
        }
    }

    public static void waitFor(long millis) {
        // instance is read without the lock, so this may wait on a looper that has just been
        // replaced. A millis of 0 waits with no limit, as Thread.join does.
        VpnLooperThread looper = instance;
        if (looper != null) {
            try {
                // Returns when the thread ends or the time runs out, whichever comes first. An
                // interrupt of the caller ends the wait silently.
                looper.thread.join(millis);
            } catch (InterruptedException e) {
                // No Op
            }
        }
    }

    public static void enterSuperMode(int seconds) {
        // The seconds value goes to the engine unchanged; exitSuperMode sends 0 through the same
        // command.
        queue.enqueue(CMD_SUPER_MODE, seconds);
    }

    public static void exitSuperMode() {
        queue.enqueue(CMD_SUPER_MODE, 0);
    }

    public static synchronized void enableFlag16() {
        // Example: flags 1 becomes 17 after enable and 1 again after disable; the full word is
        // queued each time.
        flags |= FLAG_16;
        queue.enqueue(CMD_FLAGS, flags);
    }

    public static synchronized void disableFlag16() {
        flags &= ~FLAG_16;
        queue.enqueue(CMD_FLAGS, flags);
    }

    @Override
    public void run() {
        // Joining the previous thread lets its VPNJni.stop() run before this thread's
        // VPNJni.start(). An interrupt from stop() ends the wait early.
        if (previous != null) {
            try {
                previous.join();
            } catch (InterruptedException e) {
                // stop() wakes the thread
            }
        }
        // The engine starts with the node list and network class given to start(); later changes
        // come through the queue.
        VPNJni.start(this.nodeList, this.networkClass);
        while (running) {
            MessageQueue.Message2 message;
            // The queue is drained fully before reports are read, so a burst of commands is
            // applied in one round.
            while ((message = queue.dequeue()) != null) {
                processCommand(message.what, message.payload);
            }
            String report;
            // poll() returns null once no report is waiting. Each report line is split on single
            // spaces.
            while ((report = VPNJni.poll()) != null) {
                deliverReport(report.split(" "));
            }
            try {
                // The 50 ms sleep sets the delay for both commands and reports; stop() interrupts
                // it so shutdown does not wait the sleep out.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // stop() wakes the thread
            }
        }
        // Reached only after running turns false. Commands still queued stay in the static queue
        // for the next looper.
        VPNJni.stop();
    }

    @SuppressWarnings("unchecked")
    private void processCommand(int what, Object payload) {
        // Unknown codes fall through to default and are dropped.
        switch (what) {
            case CMD_VPN_FD:
                VPNJni.setVpnFd((Integer) payload);
                break;
            case CMD_NETWORK_CLASS:
                VPNJni.setNetworkClass((Integer) payload);
                break;
            case CMD_NODE_LIST:
                VPNJni.setNodeList((String) payload);
                break;
            case CMD_APP_LIST:
                VPNJni.setAppList((String) payload);
                break;
            case CMD_INSTALLED_APPS:
                VPNJni.setInstalledApps((String) payload);
                break;
            case CMD_APP_INSTALLED: {
                // The payload is {uid, packageName}, as built by Sender.sendAppInstalled.
                Object[] app = (Object[]) payload;
                VPNJni.addInstalledApp((Integer) app[0], (String) app[1]);
                break;
            }
            case CMD_GAME_FOUND:
                VPNJni.onAppFound((Integer) payload, true);
                break;
            case CMD_APP_FOUND:
                VPNJni.onAppFound((Integer) payload, false);
                break;
            case CMD_SCREEN_ON:
                VPNJni.setScreenOn((Boolean) payload);
                break;
            case CMD_PERIODIC_CHECK:
                VPNJni.periodicCheck();
                break;
            case CMD_COMPRESS_LEVEL:
                VPNJni.setCompressLevel((Integer) payload);
                break;
            case CMD_COMPRESS_ENABLED:
                VPNJni.setCompressEnabled((Boolean) payload);
                break;
            case CMD_ANALYZE_IP:
                VPNJni.setAnalyzeIp((String) payload);
                break;
            case CMD_ANALYZE_TARGET:
                VPNJni.setAnalyzeTarget((String) payload);
                break;
            case CMD_NODE_IP:
                VPNJni.setNodeIp((String) payload);
                break;
            case CMD_FLOW_START:
                VPNJni.startFlowCount((Integer) payload);
                break;
            case CMD_FLOW_STOP:
                VPNJni.stopFlowCount((Integer) payload);
                break;
            case CMD_FLOW_REPORT:
                VPNJni.reportFlowCount((Integer) payload);
                break;
            // The consumer is called on this looper thread with the looper itself and the engine's
            // answer. A slow consumer delays every other command and report.
            case CMD_NET_RIGHTS:
                ((PairConsumer<VpnLooperThread, Boolean>) payload).accept(this, VPNJni.checkNetRights());
                break;
            case CMD_LOGS:
                // CMD_LOGS and CMD_NODES both reply with what 0, connect times with 1 and process
                // times with 2.
                reply((Handler) payload, 0, VPNJni.getLogs());
                break;
            case CMD_NODES:
                reply((Handler) payload, 0, VPNJni.getNodes());
                break;
            case CMD_CONNECT_TIMES:
                reply((Handler) payload, 1, VPNJni.getConnectTimes());
                break;
            case CMD_PROCESS_TIMES:
                reply((Handler) payload, 2, VPNJni.getProcessTimes());
                break;
            case CMD_SUPER_MODE:
                VPNJni.setSuperMode((Integer) payload);
                break;
            case CMD_FLAGS:
                VPNJni.setFlags((Integer) payload);
                break;
            default:
                break;
        }
    }

    private static void reply(Handler handler, int what, String json) {
        // The JSON text travels as the message obj and is handled on the Handler's own thread.
        handler.sendMessage(handler.obtainMessage(what, json));
    }

    /**
     * Reports are space-separated: "delay ms", "top nodeIp uid ms", "traffic uid bytes speed",
     * "flows sessionId uid=bytes,uid=bytes,...".
     */
    private static void deliverReport(String[] report) {
        AppListController controller = AppListController.getInstance();
        // Example: "delay 120" posts MSG_SPEED_NOTICE with arg 120. Report kinds not listed here
        // are ignored.
        if ("delay".equals(report[0])) {
            controller.postMessage(AppListController.MSG_SPEED_NOTICE, Integer.parseInt(report[1]), 0, null);
        } else if ("top".equals(report[0])) {
            controller.postTopTask(report[1], Integer.parseInt(report[2]), Integer.parseInt(report[3]));
        } else if ("traffic".equals(report[0])) {
            // Example: "traffic 10123 2048 300" posts uid 10123, 2048 bytes and speed 300.
            controller.postTraffic(Integer.parseInt(report[1]), Integer.parseInt(report[2]),
                    Integer.parseInt(report[3]));
        } else if ("flows".equals(report[0])) {
            SparseArray<Long> flows = new SparseArray<Long>();
            // "flows 7" with no list gives an empty array, while "flows 7 10001=500,10002=80"
            // gives {10001: 500, 10002: 80}. The session id in report[1] is not passed on.
            if (report.length > 2) {
                for (String item : report[2].split(",")) {
                    String[] pair = item.split("=");
                    flows.put(Integer.parseInt(pair[0]), Long.parseLong(pair[1]));
                }
            }
            // Called on the looper thread, not the main thread.
            LockScreenFlowManager.INSTANCE.onFlowsReported(flows);
        }
    }

    /**
     * Queues commands for the engine thread; safe from any thread.
     */
    public static class Sender {

        private final MessageQueue queue;

        /**
         * Package-private; the shared Sender is the static one built with the static queue.
         */
        Sender(MessageQueue queue) {
            this.queue = queue;
        }

        public void setVpnFd(int fd) {
            queue.enqueue(CMD_VPN_FD, fd);
        }

        public void setNetworkClass(int networkClass) {
            queue.enqueue(CMD_NETWORK_CLASS, networkClass);
        }

        public void sendNodeList(String nodeList) {
            queue.enqueue(CMD_NODE_LIST, nodeList);
        }

        public void sendAppList(String appList) {
            queue.enqueue(CMD_APP_LIST, appList);
        }

        /** Installed apps as "uid:package,...". */
        public void postMessage(String installedApps) {
            // Queues CMD_INSTALLED_APPS with the whole list, while sendAppInstalled sends a single
            // uid and package.
            queue.enqueue(CMD_INSTALLED_APPS, installedApps);
        }

        public void sendAppInstalled(int uid, String packageName) {
            queue.enqueue(CMD_APP_INSTALLED, new Object[] {uid, packageName});
        }

        public void sendGameFound(long uid) {
            // The long uid is narrowed to int, keeping its low 32 bits; sendAppFound does the
            // same.
            queue.enqueue(CMD_GAME_FOUND, (int) uid);
        }

        public void sendAppFound(long uid) {
            queue.enqueue(CMD_APP_FOUND, (int) uid);
        }

        public void setScreenOn(boolean on) {
            queue.enqueue(CMD_SCREEN_ON, on);
        }

        public void onPeriodicCheck() {
            // No payload; the engine runs its periodic check when the looper next drains the
            // queue.
            queue.enqueue(CMD_PERIODIC_CHECK, null);
        }

        public void applyCompressLevel(int level) {
            queue.enqueue(CMD_COMPRESS_LEVEL, level);
        }

        public void setCompressEnabled(boolean enabled) {
            queue.enqueue(CMD_COMPRESS_ENABLED, enabled);
        }

        public void setAnalyzeIp(String ip) {
            queue.enqueue(CMD_ANALYZE_IP, ip);
        }

        public void setAnalyzeTarget(String target) {
            queue.enqueue(CMD_ANALYZE_TARGET, target);
        }

        public void setNodeIp(NodeAddress node) {
            // node must not be null; it is sent as its dotted string.
            queue.enqueue(CMD_NODE_IP, node.toString());
        }

        /** Starts counting screen-off traffic for the session id. */
        public void cancelFlowCount(int sessionId) {
            queue.enqueue(CMD_FLOW_START, sessionId);
        }

        /** Drops the count of the session id. */
        public void stopFlowCount(int sessionId) {
            queue.enqueue(CMD_FLOW_STOP, sessionId);
        }

        /** Asks for the session's report; it comes back through LockScreenFlowManager.onFlowsReported. */
        public void setFrontGameUid(int sessionId) {
            queue.enqueue(CMD_FLOW_REPORT, sessionId);
        }

        public void checkNetRights(PairConsumer<VpnLooperThread, Boolean> consumer) {
            // The answer arrives through the consumer on the looper thread.
            queue.enqueue(CMD_NET_RIGHTS, consumer);
        }

        public void checkPermission(PairConsumer<VpnLooperThread, Boolean> consumer) {
            // Queues the same CMD_NET_RIGHTS command as checkNetRights.
            queue.enqueue(CMD_NET_RIGHTS, consumer);
        }

        public void runNetworkCheck(PairConsumer<VpnLooperThread, Boolean> consumer) {
            // Same command again, whereas the Handler overload of runNetworkCheck below sends a
            // different one.
            queue.enqueue(CMD_NET_RIGHTS, consumer);
        }

        public void requestProcessTimes(Handler handler) {
            // Queues CMD_LOGS, so the handler receives VPNJni.getLogs() as message what 0.
            queue.enqueue(CMD_LOGS, handler);
        }

        public void requestConnectTimes(Handler handler) {
            // Queues CMD_NODES, so the handler receives VPNJni.getNodes() as message what 0.
            queue.enqueue(CMD_NODES, handler);
        }

        public void runNetworkCheck(Handler handler) {
            // Queues CMD_CONNECT_TIMES; the answer is VPNJni.getConnectTimes() as message what 1.
            queue.enqueue(CMD_CONNECT_TIMES, handler);
        }

        public void requestNodeServiceCheck(Handler handler) {
            // Queues CMD_PROCESS_TIMES; the answer is VPNJni.getProcessTimes() as message what 2.
            queue.enqueue(CMD_PROCESS_TIMES, handler);
        }
    }
}
