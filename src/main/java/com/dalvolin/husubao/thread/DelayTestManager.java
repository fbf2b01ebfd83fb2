/*
 * Keeps a single shared manager that measures network latency by sending UDP pings to up to seven
 * server addresses on a background task and turns the averaged reply time into a TestResult with a
 * level, an estimated delay and an effect value. start() records the servers, subscribes to
 * EventBus and runs a first test; later tests come from network, VPN, screen and float-window
 * events, and from the periodic TestTimerHandler. Each result goes through publishResult, which
 * stores it in lastResult, notifies observers, records analytics and re-arms the timer. testTask,
 * screenOff and lastResult are shared with the inner DelayTestTask and with TestTimerHandler, and
 * at most one task runs because startTest cancels the previous one first.
 */
package com.dalvolin.husubao.thread;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.SuperModeManager;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.ui.ThreadPools;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.DelayConnectDataUtil;
import com.dalvolin.husubao.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Delay Test Server Address Manager
 * Creates new Tasks
 */
public final class DelayTestManager extends Observable implements Observer {

    /**
     * Timer period. rescheduleTimeout runs after every publish, so the timer fires 30 s after
     * start or after the latest result.
     */
    private static final long RETRY_INTERVAL_MS = 30000;
    /**
     * With fewer server addresses or opened sockets than this, no ping is sent.
     */
    private static final int MIN_SOCKETS = 2;
    /**
     * Cap on the addresses copied in start.
     */
    public static final int MAX_SERVERS = 7;

    /**
     * Created when the class loads. The constructor builds an estimated result through
     * TestResult.create, which reads INSTANCE while it is still null.
     */
    public static final DelayTestManager INSTANCE = new DelayTestManager();

    /**
     * Filled only by start. Each task gets its own copy, so start can clear this list without
     * disturbing a running task.
     */
    private final List<String> serverAddresses = new ArrayList<String>(MAX_SERVERS);

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that first loads
     * this class.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new TestTimerHandler(this);

    /**
     * Delay test trigger reasons
     */
    public enum TestCause {
        /**
         * Ordinals are sent as analytics values in publishResult, so reordering or inserting
         * constants changes the recorded data.
         */
        Init,
        FirstTime,
        NetChange,
        VpnChange,
        @Deprecated
        Foreground,
        SmallFloatWindowVisible,
        ScreenOn,
    }

    /**
     * Blocks repeated start calls until stop clears it.
     */
    private boolean started;
    /**
     * Package-private so TestTimerHandler can skip periodic tests while the screen is off.
     */
    boolean screenOff;
    // Screen OFF period, whether net changed and not yet tested
    private boolean pendingNetChange;
    private boolean lastMobileNetwork;      // Is mobile(nG) network? (Last time was nG?)
    /**
     * When non-null, runTest reports this value in place of the measured average.
     */
    private Integer forcedDelay;
    /**
     * Non-null only while a test runs. It is cleared by deliverResult, cancelTask, or onCancelled
     * of the current task.
     */
    DelayTestTask testTask;
    /**
     * Never null after construction; update and the timer read its request.startTimeMs to decide
     * whether a new test is due.
     */
    TestResult lastResult;

    public Integer getForcedDelay() {
        return forcedDelay;
    }

    /**
     * Setting null only clears the override and publishes nothing. The published result has cause
     * Init, so publishResult skips analytics for it.
     */
    public void setForcedDelay(Integer ms) {
        this.forcedDelay = ms;
        if (ms != null) {
            this.publishResult(TestResult.create(new TestResult.TestRequest(TestCause.Init, NetManager.getCurrentNetworkClass(), ms)));
        }
    }

    /**
     * Seeds lastResult with an estimate so readers never see null before the first real test.
     */
    private DelayTestManager() {
        this.lastMobileNetwork = isMobileNetwork(NetManager.getCurrentNetworkClass());
        this.lastResult = createEstimatedResult(TestCause.Init);
    }

    /**
     * Start test
     * @param serverList List of server addresses
     */
    public void start(List<String> serverList) {
        // A new server list takes effect only after stop.
        if (started) return;
        started = true;
        this.serverAddresses.clear();
        for (String address : serverList) {
            this.serverAddresses.add(address);
            // With ten addresses, only the first seven are kept.
            if (this.serverAddresses.size() >= MAX_SERVERS) break;
        }
        EventBus.addObserver(this);

        // Both branches publish with cause Init, so no analytics are recorded. When there is no
        // network, the result has -1 delay and level -1.
        if (NetManager.instance.isNetworkConnected()) {
            // Network available, show evaluation, then start actual test
            publishResult(createEstimatedResult(TestCause.Init));
        } else {
            publishResult(TestResult.create(TestCause.Init));
        }
        // The real measurement later replaces the estimate through deliverResult.
        startTest(TestCause.FirstTime);
        this.rescheduleTimeout();
    }

    // Re-time test
    private void rescheduleTimeout() {
        // Clearing every pending message first keeps a single timer tick queued.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(1, RETRY_INTERVAL_MS);
    }


    /**
     * Cancels the running task, which then publishes nothing, and stops receiving bus events.
     */
    public void stop() {
        this.cancelTask();
        EventBus.removeObserver(this);
        started = false;
    }

    public TestResult getLastResult() {
        return lastResult;
    }

    /**
     * Classes 2, 3 and 4 are the mobile generations labelled in createEstimatedResult. Wi-Fi (1)
     * and any unknown class give false.
     */
    private static boolean isMobileNetwork(int networkClass) {
        switch (networkClass) {
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Observable pattern
     */
    @Override
    public void update(Observable observable, Object obj) {
        // The switch casts obj to EventType, so only bus notifications reach it.
        if (!EventBus.isBus(observable)) return;
        switch ((EventBus.EventType) obj) {
            case VpnConnected:
            case VpnDisconnected:
                this.onVpnStateChanged();
                break;

            case NetChange:
                // Despite its name, this is true when the current network is mobile.
                boolean notNG = isMobileNetwork(NetManager.getCurrentNetworkClass());
                // nG (network generation) networks don't test again
                if (notNG && this.lastMobileNetwork) {
                    break;
                }
                // Moving between two mobile classes, such as 3G to 4G, hits the break above and
                // starts no test. Moving from Wi-Fi to 4G does test.
                this.lastMobileNetwork = notNG;
                // While the screen is off, the test is deferred until ScreenOn.
                if (screenOff) {
                    this.pendingNetChange = true;
                } else {
                    startTest(TestCause.NetChange);
                }
                break;

            case SmallFloatwindowOpen:
                // If more than 2 mins between last test and now, trigger ping, otherwise ignore
                if (this.testTask == null) {
                    // 120000 ms is two minutes. startTimeMs is when the last request was built.
                    if ((SystemClock.elapsedRealtime() - this.lastResult.request.startTimeMs) >= 120000) {
                        startTest(TestCause.SmallFloatWindowVisible);
                    }
                }
                break;

            case ScreenOn:
                this.screenOff = false;
                // Only a deferred network change triggers a test here. The flag is cleared either
                // way, so a change seen while a test is running at ScreenOn is dropped.
                if ((this.testTask == null) && this.pendingNetChange) {
                    startTest(TestCause.ScreenOn);
                }
                this.pendingNetChange = false;
                break;

            case ScreenOff:
                this.screenOff = true;
                break;

            default:
                // Other events temporarily ignored
                break;
        }
    }

    /**
     * A running test is restarted under the VpnChange cause. Otherwise the last raw delay goes
     * back through TestResult.create, so the new service and acceleration state is applied without
     * pinging.
     */
    private void onVpnStateChanged() {
        if (this.testTask != null) {
            startTest(TestCause.VpnChange);
        } else {    // No test currently, update directly
            publishResult(TestResult.create(new TestResult.TestRequest(TestCause.VpnChange, NetManager.getCurrentNetworkClass(), this.lastResult.request.delayMs)));
        }
    }

    /**
     * Stores the result, notifies observers, records analytics, and then restarts the 30 s timer.
     */
    private void publishResult(TestResult result) {
        this.lastResult = result;
        this.setChanged();
        this.notifyObservers(this.lastResult);

        if (result.request.cause != TestCause.Init) {
            // For example, 4G at level 1 gives the score "32".
            String score = Integer.toString(DelayThresholds.estimateScore(result.request.networkClass, result.level));
            UserActionManager.INSTANCE.recordEvent(38, result.request.cause.ordinal(), score);
            MobclickAgent.onEvent(AppContext.getInstance(), "delay_test_process", Integer.toString(result.request.cause.ordinal()));
            // A score of "0" means level -1 or an unknown network class.
            if ("0".equals(score)) {
                MobclickAgent.onEvent(AppContext.getInstance(), "delay_test_result_0");
            } else {
                MobclickAgent.onEvent(AppContext.getInstance(), "delay_test_result", score);
            }
        }
        this.rescheduleTimeout();
        LogUtil.d(this.lastResult.toString());
    }

    /**
     * Package-private so TestTimerHandler can call it. Cancelling first ensures that at most one
     * task runs.
     */
    void startTest(TestCause cause) {
        this.cancelTask();

        // Without a connection, a result with no delay is published at once under the given cause.
        if (!NetManager.instance.isNetworkConnected()) {
            this.publishResult(TestResult.create(cause));
            return;
        }

        if (this.serverAddresses.size() < MIN_SOCKETS) {
            publishResult(TestResult.create(cause));
            return;
        }

        // The task holds its own copy of serverAddresses.
        this.testTask = new DelayTestTask(cause, new ArrayList<String>(this.serverAddresses));
        // The ping work runs on the shared executor. onPostExecute then delivers the result on the
        // main thread.
        this.testTask.executeOnExecutor(ThreadPools.ExecutorHolder.getExecutor());
    }


    /**
     * cancel(true) may interrupt the background thread. The cancelled task's onCancelled publishes
     * nothing.
     */
    private void cancelTask() {
        DelayTestTask task = this.testTask;
        if (task != null) {
            task.cancel(true);
            this.testTask = null;
        }
    }

    /**
     * Estimate a result based on network generation
     */
    private static TestResult createEstimatedResult(TestCause cause) {
        // Each range is a base plus a random span. For example, Wi-Fi gives 40 to 99 ms and 2G
        // gives 350 to 599 ms.
        int networkClass = NetManager.getCurrentNetworkClass();
        int ms;
        switch (networkClass) {
            case 1:  // Wi-Fi
            case 4:  // 4G
                ms = 40 + (int) (Math.random() * 60);
                break;
            case 3:  // 3G
                ms = 100 + (int) (Math.random() * 100);
                break;
            case 2:  // 2G
                ms = 350 + (int) (Math.random() * 250);
                break;
            default:
                return TestResult.create(cause); // No known network: result without delay
        }
        return TestResult.create(new TestResult.TestRequest(cause, networkClass, ms));
    }

    /**
     * Generate network delay judgment based on ping delay / network generation / delay threshold
     *
     */
    public static class DelayThresholds {

        public static final DelayThresholds INSTANCE = new DelayThresholds();

        /**
         * Keyed by network class. Each array holds four ascending upper bounds, one per level
         * boundary.
         */
        private final SparseArray<int[]> thresholdsByNetwork = new SparseArray<int[]>(3);

        private DelayThresholds() {
            this.thresholdsByNetwork.append(2, new int[]{500, 2000, 5000, 8000});
            this.thresholdsByNetwork.append(3, new int[]{100, 500, 2000, 8000});
            this.thresholdsByNetwork.append(4, new int[]{50, 300, 1000, 8000});
            this.thresholdsByNetwork.append(1, new int[]{50, 300, 1000, 8000});
        }

        /**
         * Judge delay level based on ping delay ms
         *
         * @param networkClass Network class
         * @param delayMs      Ping delay ms
         * @return Return -1 on negative delay or unknown network class,
         * otherwise return level 0~4, 0 best, 4 worst
         */
        public int getLevel(int networkClass, int delayMs) {
            // For example, class 3 with 600 ms: 600 is not below 100 or 500 but is below 2000, so
            // the result is level 2.
            if (delayMs >= 0) {
                int[] array = thresholdsByNetwork.get(networkClass);
                if (array != null) {
                    for (int i = 0; i < array.length; i++) {
                        if (delayMs < array[i]) return i;
                    }
                    // Delays at or above the last bound, such as 8000 ms, get level 4.
                    return array.length;
                }
            }
            return -1;
        }

        /**
         * Estimate delay score based on network generation and delay level
         *
         * @param networkClass Network class
         * @param level Delay level
         * @return 0 for a negative level or unknown network class, otherwise a positive score
         */
        public static int estimateScore(int networkClass, int level) {
            if (level < 0) return 0;
            int fp;     // full points
            switch (networkClass) {
                case 1:
                case 4:
                    fp = 30;
                    break;
                case 2:
                    fp = 10;
                    break;
                case 3:
                    fp = 20;
                    break;
                default:
                    return 0;
            }
            // Scores fall in 11 to 15 for class 2, 21 to 25 for class 3, and 31 to 35 for Wi-Fi
            // and 4G. For example, class 4 at level 2 gives 30 + 2 + 1 = 33.
            return fp + level + 1;
        }

    }

    /**
     * Result of a delay test
     */
    public static class TestResult {

        /**
         * Holds the cause, network class, raw delay and creation time of one measurement or
         * estimate.
         */
        static class TestRequest {
            public final TestCause cause;
            public final long startTimeMs;
            public final int networkClass;
            public final int delayMs;

            public TestRequest(TestCause cause, int networkClass, int delayMs) {
                this.cause = cause;
                // In runTest the request is built after polling ends, so this time marks the end
                // of the test, not when the pings were sent.
                this.startTimeMs = SystemClock.elapsedRealtime();
                this.networkClass = networkClass;
                this.delayMs = delayMs;
            }

        }

        /**
         * The level is taken from the adjusted estimatedDelay, not from request.delayMs.
         */
        private TestResult(TestRequest request, boolean isAccel, int estimatedDelay, int effect) {
            this.request = request;
            this.estimatedDelay = estimatedDelay;
            this.effect = effect;
            this.level = DelayThresholds.INSTANCE.getLevel(request.networkClass, estimatedDelay);
            this.accelerated = isAccel;
        }

        final TestRequest request;
        private final boolean accelerated;
        public final int estimatedDelay;
        public final int effect;        //Estimated effect
        public final int level;

        public TestCause getCause() {
            return this.request.cause;
        }

        private static TestResult create(TestCause cause) {
            // A class and delay of -1 give level -1, so estimateScore returns 0 for this result.
            TestRequest request = new TestRequest(cause, -1, -1);
            return new TestResult(request, false, -1, 0);
        }

        private static TestResult create(TestRequest request) {
            boolean serviceRunning = HuDalvoLinService.isRunning();
            // Counts as accelerated only when both the service and SuperModeManager are running.
            boolean isAccel = serviceRunning && SuperModeManager.INSTANCE.isRunning();

            // The effect comes from the raw, unadjusted delay.
            int effect = DelayConnectDataUtil.getAccelerationEffect(request.networkClass, request.delayMs);

            int delayMs = request.delayMs;
            // Only delays strictly between 0 and 8000 ms are adjusted, so the 8000 ms no-reply
            // fallback stays as it is. A negative accelDelay is kept, which gives level -1.
            if ((delayMs < 8000) && (delayMs > 0) && serviceRunning) {
                int accelDelay = DelayConnectDataUtil.getAcceledNetDelay(delayMs);
                delayMs = accelDelay;
                if (accelDelay >= 0 && isAccel) {
                    // For example, accelDelay 100 becomes 80 and an effect of 10 becomes 12.
                    delayMs = accelDelay * 4 / 5;
                    effect = effect * 5 / 4;
                    // INSTANCE is still null while its constructor makes the first estimate.
                    TestResult last = DelayTestManager.INSTANCE == null
                            ? null : DelayTestManager.INSTANCE.lastResult;
                    // The adjustment is made only against a last result that was not accelerated
                    // and had a non-negative raw delay.
                    if ((last != null) && (last.request.delayMs >= 0) && (!last.accelerated)) {
                        if (delayMs >= last.estimatedDelay) {
                            // For example, 80 ms against a last estimate of 70 ms becomes 63 ms,
                            // so the accelerated figure is always shown lower.
                            delayMs = last.estimatedDelay * 9 / 10;
                        }
                        if (effect <= last.effect) {
                            // For example, an effect of 12 against a last effect of 15 becomes 18.
                            effect = last.effect * 12 / 10;
                        }
                    }
                }
            }

            return new TestResult(request, isAccel, delayMs, effect);
        }

        @Override
        public String toString() {
            return String.format("[d=%d, cause=%s]", this.estimatedDelay, this.getCause().toString());
        }

    }   // class TestResult


    /**
     * UDP ping socket
     */
    private static final class PingSocket {


        /**
         * The same 8-byte buffer is used both to send the ping and to receive the reply.
         */
        private final ByteBuffer buffer = ByteBuffer.allocate(8);
        private DatagramChannel channel;
        private final SocketAddress address;
        private long sentTimeMs;
        private int pongDelayMs = -1;

        private PingSocket(final String ip, final Selector selector) throws IOException {
            this.channel = DatagramChannel.open();
            HuDalvoLinService.protectDatagramSocket(this.channel.socket());
            // Non-blocking mode is required before the channel can be registered with a selector.
            this.channel.configureBlocking(false);
            this.address = new InetSocketAddress(ip, 9000);
            // The socket attaches itself to its key so that pollReplies can recover it from the
            // selected keys.
            this.channel.register(selector, SelectionKey.OP_READ, this);
        }

        /**
         * Returns null when opening fails; PingSocketGroup.create skips those addresses.
         */
        public static PingSocket open(final String ip, final Selector selector) {
            try {
                return new PingSocket(ip, selector);
            } catch (IOException ignored) {
                return null;
            }
        }

        /**
         * The send time is stored before sending. The call returns false once the socket is closed
         * or the send fails.
         */
        public boolean send(final long sentTimeMs) {
            if (this.channel != null) {
                byte[] pingData = buffer.array();
                pingData[0] = 1;
                pingData[1] = 0;
                pingData[2] = 2;
                pingData[3] = 0;
                pingData[4] = 0;
                this.sentTimeMs = sentTimeMs;
                try {
                    this.channel.send(buffer, this.address);
                } catch (IOException ignored) {
                    return false;
                }
                return true;
            }
            return false;
        }

        public void receive(final long receiveTimeMs) {
            try {
                this.channel.receive(buffer);
                if (this.pongDelayMs < 0) {
                    // receiveTimeMs is when select returned, not when this socket was read. Only
                    // the first reply sets the delay.
                    this.pongDelayMs = (int) (receiveTimeMs - this.sentTimeMs);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Can be called more than once, because the channel is set to null after closing.
         */
        public void close() {
            if (this.channel != null) {
                try {
                    this.channel.close();
                } catch (IOException ignored) {
                }
                this.channel = null;
            }
        }

        /**
         * Stays -1 until a reply arrives.
         */
        public int getDelay() {
            return this.pongDelayMs;
        }
    }

// PingScoket Class ENDS


    private static class PingSocketGroup {

        private final List<PingSocket> sockets;

        private PingSocketGroup(final List<PingSocket> sockets) {
            this.sockets = sockets;
        }

        /**
         * Create a PingSocketGroup based on given ip list
         *
         * @return PingSocketGroup, or null if fewer than MIN_SOCKETS sockets could be opened
         */
        public static PingSocketGroup create(final Selector selector, final List<String> ipList) {
            List<PingSocket> sockets = new ArrayList<PingSocket>(ipList.size());
            for (String ip : ipList) {
                PingSocket pingSocket = PingSocket.open(ip, selector);
                if (pingSocket != null) {
                    sockets.add(pingSocket);
                }
            }
            // For example, if only one of seven addresses opens, that socket is closed and null is
            // returned, so the task publishes nothing.
            if (sockets.size() < MIN_SOCKETS) {
                closeSockets(sockets);
                return null;
            }
            return new PingSocketGroup(sockets);
        }

        public void closeAll() {
            closeSockets(this.sockets);
        }

        public PingSocket getSocket(int index) {
            return this.sockets.get(index);
        }

        public int getSize() {
            return this.sockets.size();
        }

        private static void closeSockets(final List<PingSocket> socketList) {
            if (socketList != null) {
                for (PingSocket socket : socketList) {
                    socket.close();
                }
            }
        }

    }

// PinsSocketGroup ENDS


    /**
     * Delay Test Class
     */
    final class DelayTestTask extends AsyncTask<Void, Void, TestResult> {

        private final TestCause cause;
        private final List<String> servers;

        public DelayTestTask(TestCause cause, List<String> serverList) {
            this.cause = cause;
            this.servers = serverList;
        }

        @Override
        protected TestResult doInBackground(Void... params) {
            return runTest(params);
        }

        @Override
        protected void onPostExecute(TestResult result) {
            deliverResult(result);
        }

        /**
         * Waits up to 8 s in total for replies. Each socket is closed after its first reply, which
         * drops its key from later selects. Polling stops once the counted ready keys reach the
         * group size, including socket 0's reply.
         */
        private void pollReplies(Selector selector, PingSocketGroup group) throws IOException {
            final int WAIT_TIMEOUT = 8000;      //Unit: ms
            int timeout = WAIT_TIMEOUT;
            int receivedCount = 0;
            long timeBegin = SystemClock.elapsedRealtime();
            while (true) {
                int updated = selector.select(timeout);
                if (this.isCancelled()) return;

                long senderCheckTime = SystemClock.elapsedRealtime();
                if (updated > 0) {
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        PingSocket socket = (PingSocket) iterator.next().attachment();
                        if (socket != null) {
                            socket.receive(senderCheckTime);
                            socket.close();
                        }
                        iterator.remove();
                        if (this.isCancelled()) return;
                    }

                    receivedCount += updated;
                    if (receivedCount >= group.getSize()) return;
                }

                // The elapsed time is always measured from the start of polling
                timeout = WAIT_TIMEOUT - (int) (senderCheckTime - timeBegin);
                if (timeout <= 0) return;
            }
        }

        protected TestResult runTest(Void... paramss) {
            Selector selector = null;
            PingSocketGroup group = null;
            try {
                selector = Selector.open();
                group = PingSocketGroup.create(selector, this.servers);
                // A null return reaches deliverResult, which publishes nothing but still clears
                // testTask.
                if (this.isCancelled() || null == group) return null;

                // Because at this point group.getSize() >= MIN_SOCKETS >=2, pos 0 must have a ping socket
                // Send on the first socket alone, then wait before sending on the others
                {
                    PingSocket pingSocket = group.getSocket(0);
                    // Socket 0 gets its own timestamp and is left out of the average below.
                    pingSocket.send(SystemClock.elapsedRealtime());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (this.isCancelled()) return null;

                // All remaining sockets share one send time
                long sentTime = SystemClock.elapsedRealtime();

                // Sends in reverse order from the last socket down to index 1, all stamped with
                // sentTime.
                for (int i = group.getSize() - 1; i > 0; --i) {
                    PingSocket pingSocket = group.getSocket(i);
                    pingSocket.send(sentTime);
                    if (this.isCancelled()) return null;
                }

                this.pollReplies(selector, group);
                if (this.isCancelled()) return null;

                long totalDelay = 0;
                int count = 0;

                // Averages only the sockets from index 1 up that got a reply. For example, 60 and
                // 80 ms with one silent socket give 70.
                for (int i = group.getSize() - 1; i > 0; i--) {
                    PingSocket pingSocket = group.getSocket(i);
                    long ms = pingSocket.getDelay();
                    if (ms < 0) continue;
                    totalDelay += ms;
                    ++count;
                }

                // With no replies the delay is 8000 ms, which getLevel maps to level 4.
                int delay = (count > 0) ? (int) (totalDelay / count) : 8000;
                if (DelayTestManager.this.forcedDelay != null) delay = DelayTestManager.this.forcedDelay;
                return TestResult.create(new TestResult.TestRequest(cause, NetManager.getCurrentNetworkClass(), delay));

            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // Runs on every path, including cancellation and errors, so sockets and the
                // selector are always released.
                if (group != null) group.closeAll();
                if (selector != null) {
                    try {
                        selector.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        /**
         * Runs on the main thread. testTask is cleared even when result is null.
         */
        protected void deliverResult(TestResult result) {
            if (result != null) {
                publishResult(result);
            }
            testTask = null;
        }

        /**
         * Clears testTask only if it still points to this task, because startTest may already have
         * stored a newer one after cancelling this one.
         */
        @Override
        protected void onCancelled() {
            // No publishing results on cancel
            if (DelayTestManager.this.testTask == this) DelayTestManager.this.testTask = null;
        }

    }
// DelayTestTask Class ENDS


}   // class DelayTestManager
