/*
 * Measures download speed on the AsyncTask worker thread against the first listed server whose
 * host resolves. runTest checks connectivity, then probeServer resolves the host, connects through
 * a non-blocking channel and one selector, sends an HTTP GET and requires status 200.
 * measureDownload then reads until testDuration passes or a byte limit set by network class is
 * reached, and keeps the rate in bytes per second. Progress pairs carry a negative STAGE_*
 * constant or a 0–100 percentage, then a speed or -1. Failures travel as SpeedTestException, whose
 * result runTest returns and whose message it stores.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.HostResolver;
import com.dalvolin.husubao.utils.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * 测速异步任务（抽象类）
 *
 */
public abstract class SpeedTestTask extends AsyncTask<Void, Integer, SpeedTestTask.TestResult> {

    /**
     * 测试结果
     *
     */
    public enum TestResult {
        /**
         * 正常
         */
        Ok,
        /**
         * 用户取消
         */
        UserCancel,
        /**
         * 没有连接
         */
        NotConnect,
        /**
         * 域名解析错误
         */
        DnsFail,
        /**
         * 其它错误导致
         */
        OtherError
    }

    /**
     * 要求不少于这么多字节的流量，若网络为2G（单位：字节）
     */
    public static final int LIMIT_2G = 150 * 1024;

    /**
     * 要求不少于这么多字节的流量，若网络为3G（单位：字节）
     */
    public static final int LIMIT_3G = 2 * 1024 * 1024;

    /**
     * 要求不少于这么多字节的流量（单位：字节）
     */
    public static final int LIMIT_DEFAULT = 5 * 1024 * 1024;

    /**
     * 要求不少于这么多字节的流量，若网络类别为1或4（单位：字节）
     */
    public static final int LIMIT_WIFI = LIMIT_DEFAULT;

    /**
     * 初始阶段（解析域名）
     */
    public static final int STAGE_INIT = -1;

    /**
     * 连接测速服务器
     */
    public static final int STAGE_CONNECTING = -2;

    /**
     * 发送请求
     */
    public static final int STAGE_REQUESTING = -3;

    /**
     * 接收数据
     */
    public static final int STAGE_RECEIVING = -4;

    /**
     * User-facing texts carried by SpeedTestException and later returned by getErrorMessage.
     */
    private static final String DNS_FAIL_MESSAGE = "域名解析失败，测速中断，请重试。";
    private static final String SERVER_UNREACHABLE_MESSAGE = "无法连接测速服务器，请稍后再试。";
    private static final String NETWORK_LOST_MESSAGE = "本地网络连接已断开，测速已停止，请稍后再试。";

    /** 接收缓冲区的尺寸上限（字节数） */
    private static final int MEASURE_BUFFER_LIMIT = LIMIT_DEFAULT / 5;

    /** 测速服务器地址列表 */
    private final List<TestServer> servers;

    /** 测速上下文 */
    private final TestConfig config;

    /**
     * Download rate in bytes per second: a running average while reading, then the final figure
     * once measureDownload stops.
     */
    private int speed;
    /**
     * Set only by the no-connection check and by SpeedTestException; any other IOException leaves
     * it null.
     */
    private String errorMessage;

    @Override
    protected TestResult doInBackground(Void... params) {
        return runTest(params);
    }

    /**
     * 获取当前测速结果
     *
     * @return
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * 获取异常信息
     *
     * @return
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 构造
     *
     * @param servers
     *            测速服务器列表
     * @param config
     *            测速上下文配置信息
     * @throws InvalidParameterException
     */
    public SpeedTestTask(List<TestServer> servers, TestConfig config) throws InvalidParameterException {
        // Rejects a null or empty server list and a null config, so later steps can rely on at
        // least one server and on the timeouts.
        if (servers == null || servers.isEmpty() || config == null) {
            throw new InvalidParameterException();
        }
        this.servers = servers;
        this.config = config;
    }

    /**
     * 测速实现
     *
     * @param params
     * @return
     */
    protected TestResult runTest(Void... params) {
        if (NetManager.instance.isNetworkConnected() == false) {
            errorMessage = "无网络连接";
            return TestResult.NotConnect;
        }
        Selector selector = null;
        SocketChannel channel = null;
        try {
            selector = Selector.open();
            channel = SocketChannel.open();
            // Non-blocking mode makes connect, write and read return at once, with all waiting
            // done through the selector and its timeouts.
            channel.configureBlocking(false);

            // 连接服务器
            probeServer(selector, channel);

            // probeServer returns normally when cancelled, so cancellation is detected here rather
            // than by an exception.
            if (this.isCancelled()) {
                return TestResult.UserCancel;
            } else {
                // 测速
                measureDownload(selector, channel);
                return TestResult.Ok;
            }
        } catch (SpeedTestException ex) {
            errorMessage = ex.getMessage();
            return ex.result;
        } catch (IOException ex) {
            ex.printStackTrace();
            return TestResult.OtherError;
        } finally {
            // Both are closed on every path, whether the test succeeded, failed or was cancelled,
            // and errors while closing are ignored.
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException ex) {
                    // Empty
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ex) {
                    // Empty
                }
            }
        }
    }

    /**
     * 如果未到最小等待时长，则等待
     *
     * @param start
     *            时间点1（毫秒）
     * @param end
     *            时间点2（毫秒）
     * @param minInterval
     *            希望的最小等待时间
     * @return 返回false表示被取消了
     */
    private boolean waitMinimumInterval(long start, long end, long minInterval) {
        // Pads a stage so it lasts at least minInterval; e.g. start 1000, end 1300 and minimum
        // 1000 give a 700 ms sleep.
        if (this.isCancelled()) {
            return false;
        }
        long interval = end - start;
        if (interval < minInterval) {
            try {
                Thread.sleep(minInterval - interval);
            } catch (InterruptedException ex) {
                // Empty
            }
            return !this.isCancelled();
        } else {
            return true;
        }
    }

    /**
     * 解析域名。该方法会阻塞，直到解析完成、超时或任务被取消。
     *
     * @param host
     * @return
     */
    private InetAddress resolveHost(String host) {
        // Polls the resolver thread in 500 ms joins instead of one long join, so cancellation is
        // noticed within half a second; after about 5 seconds without an address, or on
        // cancellation, it returns null.
        final long maxWaitInterval = 5000;
        final long checkStep = 500;
        InetAddress result = null;
        long timeStart = SystemClock.elapsedRealtime();
        HostResolver resolver = new HostResolver(host);
        resolver.start();
        do {
            try {
                resolver.join(checkStep);
            } catch (InterruptedException ex) {
                // Do nothing.
            }
            if (this.isCancelled()) {
                break;
            }
            result = resolver.getAddress();
            if (result != null) {
                break;
            }
        } while (SystemClock.elapsedRealtime() - timeStart < maxWaitInterval);
        return result;
    }

    /**
     * 连接测速服务器，并向服务器发送请求
     *
     * @param selector
     * @param channel
     * @throws IOException
     */
    private void probeServer(Selector selector, SocketChannel channel) throws IOException {

        final long minInterval = 1000;

        publishProgress(STAGE_INIT, -1);
        final long resolveStartTime = SystemClock.elapsedRealtime();

        HuDalvoLinService.protectSocket(channel.socket());

        List<TestServer> curServers = servers;
        // Servers are tried in list order unless the network class is 2, the class getDataLimit
        // gives LIMIT_2G; then a sorted copy puts IP-address hosts first and leaves the caller's
        // list untouched. Collections.sort is stable, so servers keep their relative order within
        // each group.
        if (NetManager.getCurrentNetworkClass() == 2) {
            // 创建一个新列表，内含servers中原有的元素，并按IP地址优于域名的规则进行排序
            curServers = new ArrayList<TestServer>(servers);
            Collections.sort(curServers, new IpFirstComparator());
        }
        // Step 1：DNS解析
        InetAddress targetIP = null;
        TestServer targetServer = null;
        // The first server whose host resolves is the only one connected to, so a resolvable but
        // unreachable server ends the test without trying the rest.
        for (TestServer server : curServers) {
            LogUtil.d("Resolve: " + server.host);
            InetAddress ip = resolveHost(server.host);
            if (ip != null) {
                targetIP = ip;
                targetServer = server;
                break;
            }
            if (this.isCancelled()) {
                return;
            }
        }
        String msg;
        // If no host in the list resolves, the test ends with DnsFail.
        if (targetIP != null && targetServer != null) {
            msg = null;
        } else {
            msg = DNS_FAIL_MESSAGE;
            throw new SpeedTestException(msg, TestResult.DnsFail);
        }

        final long connectStartTime = SystemClock.elapsedRealtime();
        // Keeps the resolving stage on screen at least one second before the connecting stage is
        // published.
        if (!waitMinimumInterval(resolveStartTime, connectStartTime, minInterval)) {
            return;
        }
        // 尝试连接测速服务器
        publishProgress(STAGE_CONNECTING, -1);
        // The channel is registered for OP_CONNECT before connecting so the following select can
        // report completion; connect returns true only if the connection finished immediately.
        channel.register(selector, SelectionKey.OP_CONNECT);
        final boolean connected = channel.connect(new InetSocketAddress(targetIP, targetServer.port));

        //Step 2: 连接测速服务器
        if (selector.select(config.connectTimeout) < 1) {
            if (this.isCancelled()) {
                return;
            } else {
                msg = SERVER_UNREACHABLE_MESSAGE;
                throw new SpeedTestException(msg, TestResult.OtherError);
            }
        } else if (!connected) {
            try {
                // A ready key does not mean success: finishConnect completes the pending
                // connection and throws if it failed, which is reported as an unreachable server.
                channel.finishConnect();
            } catch (IOException ex) {
                msg = SERVER_UNREACHABLE_MESSAGE;
                throw new SpeedTestException(msg, TestResult.OtherError);
            }
        }

        final long requestStartTime = SystemClock.elapsedRealtime();
        if (!waitMinimumInterval(connectStartTime, requestStartTime, minInterval)) {
            return;
        }

        // Step 3: 发送供测速的请求
        publishProgress(STAGE_REQUESTING, -1);
        // Builds a minimal HTTP/1.1 request for the chosen server's path and host; its bytes also
        // size the buffer that later receives the start of the response.
        String head = String.format("GET %s HTTP/1.1\r\nHost:%s\r\n\r\n", targetServer.path, targetServer.host);
        byte[] headBytes = head.getBytes();
        ByteBuffer writeBuffer = ByteBuffer.wrap(headBytes);
        int remain = headBytes.length;
        // A non-blocking write may send only part of the buffer, so the loop repeats until every
        // byte is written; a write of 0 bytes or running past responseTimeout counts as
        // unreachable.
        while (remain > 0) {
            if (this.isCancelled()) {
                return;
            }
            if (SystemClock.elapsedRealtime() - requestStartTime >= config.responseTimeout) {
                msg = SERVER_UNREACHABLE_MESSAGE;
                throw new SpeedTestException(msg, TestResult.OtherError);
            }
            int n = channel.write(writeBuffer);
            if (n > 0) {
                remain -= n;
            } else {
                msg = SERVER_UNREACHABLE_MESSAGE;
                throw new SpeedTestException(msg, TestResult.OtherError);
            }
        }

        publishProgress(STAGE_RECEIVING, 0);

        // 过滤第一段响应（这里是http响应消息），并不纳入流量统计中；如果没能正常响应，则不继续测速
        channel.register(selector, SelectionKey.OP_READ); // read ready
        // 检查http的响应码
        readResponse(selector, channel, headBytes, config.responseTimeout);

        final long requestEndTime = SystemClock.elapsedRealtime();
        // The result is ignored; a cancellation here is caught by the isCancelled check in
        // runTest.
        waitMinimumInterval(requestStartTime, requestEndTime, 500);
    }

    /**
     * 根据网络类型获取测速流量上限
     *
     * @return
     */
    public static int getDataLimit() {
        // Classes 1 and 4 get LIMIT_WIFI, 2 and 3 get LIMIT_2G and LIMIT_3G, and any other class
        // gives 0, which measureDownload treats as a lost network.
        int networkClass = NetManager.getCurrentNetworkClass();
        switch (networkClass) {
            case 1:
            case 4:
                return LIMIT_WIFI;
            case 2:
                return LIMIT_2G;
            case 3:
                return LIMIT_3G;
        }
        return 0;
    }

    private void measureDownload(Selector selector, SocketChannel channel) throws IOException {
        final int dataLimit = getDataLimit();
        if (dataLimit <= 0) {
            throw new SpeedTestException(NETWORK_LOST_MESSAGE, TestResult.NotConnect);
        }
        // One read pass fills at most this buffer: the data limit capped at one fifth of
        // LIMIT_DEFAULT (1 MiB); e.g. on class 2 it is 150 KiB.
        final ByteBuffer buffer = ByteBuffer.allocate(Math.min(MEASURE_BUFFER_LIMIT, dataLimit));

        long totalSize = 0;
        // 上次读取后距离本次测速开始有多久
        long lastEscapeTime = 0;
        // 下次更新进度的时间点（相对测速开始，毫秒），每隔200毫秒更新一次
        long nextTime = 200;
        this.speed = 0;
        final long startTime = SystemClock.elapsedRealtime();

        while (!this.isCancelled()) {
            // Stops reading once dataLimit bytes have arrived or testDuration ms have passed, then
            // fixes the average; e.g. 5,242,880 bytes in 4,000 ms give 1,310,720 B/s.
            if (totalSize >= dataLimit || lastEscapeTime >= config.testDuration) {
                // 流量或时长已达上限：计算最终速度，并在剩余时长内模拟进度
                long escapeTime = SystemClock.elapsedRealtime() - startTime;
                if (escapeTime > 0) {
                    this.speed = (int) (totalSize * 1000 / escapeTime);
                } else {
                    this.speed = 0;
                }
                // If the limit was hit early, the rest of testDuration is filled with simulated
                // progress: the first sleep is the remaining time modulo 500 and later ones are
                // 500 ms, so updates land on 500 ms steps; e.g. 1,300 ms left gives sleeps of
                // about 300, 500 and 500, then 100%.
                final int BLOCK_TIME = 500;
                int randomRange = this.speed / 4;
                while (true) {
                    long gapTimeRemain = config.testDuration - escapeTime;
                    if (gapTimeRemain <= 0) {
                        publishProgress(100, this.speed);
                        return;
                    }
                    long blockGapTime = gapTimeRemain % BLOCK_TIME;
                    if (blockGapTime == 0) {
                        blockGapTime = BLOCK_TIME;
                    }
                    try {
                        Thread.sleep(blockGapTime);
                    } catch (InterruptedException ex) {
                        // Empty
                    }
                    if (this.isCancelled()) {
                        return;
                    }
                    escapeTime = SystemClock.elapsedRealtime() - startTime;
                    // 显示的速度在测得值上下随机浮动
                    int speedVariable = Double.valueOf(Math.random() * randomRange * 2 - randomRange).intValue();
                    publishProgress(toProgressPercent(escapeTime), speedVariable + this.speed);
                }
            }
            // rewind resets the position to 0 so each pass can refill the whole buffer; the data
            // is only counted, never inspected.
            buffer.rewind();
            // A server that closes the connection before the limit or the duration is reached
            // makes readAvailable throw, ending the test as unreachable.
            int nread = readAvailable(selector, channel, buffer);
            long curTime = SystemClock.elapsedRealtime();
            totalSize += (long) nread;
            lastEscapeTime = curTime - startTime;
            // Updates at most every 200 ms, counted from the last update rather than on a fixed
            // grid; e.g. 400,000 bytes at 250 ms give 1,600,000 B/s and, for a 10,000 ms test, 2%.
            if (lastEscapeTime >= nextTime) {
                nextTime = 200 + lastEscapeTime;
                this.speed = (int) (totalSize * 1000 / lastEscapeTime);
                publishProgress(toProgressPercent(lastEscapeTime), this.speed);
            }
        }
    }

    /**
     * 接收服务器发来的第一包数据，并判断是否符合我们预期的返回码
     *
     * @param selector
     * @param channel
     * @param headBytes
     * @param timeout
     * @throws IOException
     */
    private void readResponse(Selector selector, SocketChannel channel, byte[] headBytes, long timeout)
            throws IOException {
        // The request bytes are overwritten by the first response bytes, exactly as many as the
        // request had, and these are left out of the measurement.
        ByteBuffer receiveHeadBuffer = ByteBuffer.wrap(headBytes); // 接收头的时候，直接用发送头备用的缓冲，节省内存
        int totalRead = 0;
        final long startTime = SystemClock.elapsedRealtime();
        boolean ok = false;
        // Needs at least as many response bytes as the request had; fewer end in the timeout or,
        // if the server closes, in the end-of-stream exception.
        do {
            totalRead += readAvailable(selector, channel, receiveHeadBuffer);
            if (SystemClock.elapsedRealtime() - startTime >= timeout) {
                String msg = SERVER_UNREACHABLE_MESSAGE;
                throw new SpeedTestException(msg, TestResult.OtherError);
            }
        } while (totalRead < headBytes.length);
        // Looks only at the first space: e.g. "HTTP/1.1 200 OK" has it at index 8, "200" at 9–11
        // and a space at 12, so it passes, while any other status stops the scan. The bound keeps
        // i + 4 inside the array.
        for (int i = 0; i < headBytes.length - 4; i++) {
            if (headBytes[i] != 32) {
                continue; // 寻找第一个空格
            }
            if (headBytes[i + 1] != '2' || headBytes[i + 2] != '0' || headBytes[i + 3] != '0') {
                break;
            }
            if (headBytes[i + 4] != 32) {
                break; // 返回码不是 200 ，或者200后面没有空格
            }
            ok = true;
            break;
        }
        if (!ok) {
            String msg = SERVER_UNREACHABLE_MESSAGE;
            throw new SpeedTestException(msg, TestResult.OtherError);
        }
    }

    /**
     * 读取数据。若已没有数据可读（非阻塞方式）或已读取buffer.remaining这么多字节，则停止并返回已读字节数
     *
     * @param selector
     * @param channel
     * @param buffer
     * @return
     * @throws IOException
     */
    private static int readAvailable(Selector selector, SocketChannel channel, ByteBuffer buffer) throws IOException {
        // Clears keys left over from the previous select; a key still in the selected set is not
        // counted again, so select would report 0 even when data is waiting.
        Set<SelectionKey> selectedKeys = selector.selectedKeys();
        if (selectedKeys != null) {
            selectedKeys.clear();
        }
        int result = 0;
        // Waits at most 500 ms, so callers regain control to check time and cancellation; once
        // ready, it reads until read returns 0 (nothing more queued or buffer full) and treats -1,
        // a closed connection, as unreachable.
        if (selector.select(500) > 0) {
            do {
                int c = channel.read(buffer);
                if (c > 0) {
                    result += c;
                } else if (c == 0) {
                    break;
                } else {
                    throw new SpeedTestException(SERVER_UNREACHABLE_MESSAGE, TestResult.OtherError);
                }
            } while (true);
        }
        return result;
    }

    /**
     * 当前下载时长转换为百分比进度
     *
     * @param downloadTime
     *            下载总时长（单位：毫秒）
     * @return 0~100（包含）
     */
    private int toProgressPercent(long downloadTime) {
        // Example: 3,000 ms of a 10,000 ms test gives 30, and later values are capped at 100;
        // testDuration must be nonzero, as it is the divisor.
        return Math.min(100, (int) (downloadTime * 100 / config.testDuration));
    }

    /**
     * 测速过程用抛出的异常，会附带表示测速结果的枚举变量
     *
     */
    private static class SpeedTestException extends IOException {

        private static final long serialVersionUID = -9087860311990249880L;

        /** 该异常条件下对应的测试结果 */
        public final TestResult result;

        public SpeedTestException(String message, TestResult result) {
            super(message);
            this.result = result;
        }
    }

    /**
     * 测速服务器
     *
     */
    public static class TestServer {

        /** 服务器名称（可以是域名，也可以是IP地址） */
        public final String host;

        /** 服务器通信端口号 */
        public final int port;

        /** 测速请求的路径 */
        public final String path;

        /** host是IP地址？ */
        public final boolean isIpAddress;

        /**
         * 构造
         *
         * @param host
         *            服务器名称（可以是域名，也可以是IP地址）
         * @param port
         *            服务器通信端口号
         * @param path
         *            测速请求的路径
         */
        public TestServer(String host, int port, String path) {
            this.host = host;
            this.port = port;
            this.path = path;
            this.isIpAddress = host.matches("\\d+\\.\\d+\\.\\d+\\.\\d+");
        }
    }

    /**
     * 用于比较两个{@link TestServer}的IP先于域名规则
     *
     */
    private static class IpFirstComparator implements Comparator<TestServer> {

        /**
         * Orders IP hosts before hostnames and returns 0 within each group, so the stable sort in
         * probeServer keeps the original order there.
         */
        @Override
        public int compare(TestServer lhs, TestServer rhs) {
            int result = 0;
            if (lhs.isIpAddress) {
                if (!rhs.isIpAddress) {
                    result = -1;
                }
            } else {
                if (rhs.isIpAddress) {
                    result = 1;
                }
            }
            return result;
        }
    }

    /**
     * Millisecond limits for the connect, request and measuring phases, read by every step of one
     * task.
     */
    public static class TestConfig {

        /** 连接超时时长（单位：毫秒） */
        public final int connectTimeout;

        /** 发送请求及等待应答的时长（单位：毫秒） */
        public final int responseTimeout;

        /** 正式测试环节的时长（单位：毫秒） */
        public final int testDuration;

        public TestConfig(int connectTimeout, int responseTimeout, int testDuration) {
            this.connectTimeout = connectTimeout;
            this.responseTimeout = responseTimeout;
            this.testDuration = testDuration;
        }
    }
}
