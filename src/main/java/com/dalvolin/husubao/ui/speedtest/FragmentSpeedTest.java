/*
 * Runs a download speed test screen as a state machine of stage objects kept in state, where
 * switchState stops the old stage and starts the new one. A tap on the center button moves Idle to
 * a network-environment check, then to a second check that starts a background RunningTask against
 * serverList; the task's progress, result or cancellation calls back into the running stage. A
 * finished test becomes a ResultStage that stores a history record, reports the outcome to
 * UserActionManager and MobclickAgent through ReportBuilder, and after one second opens the
 * details screen. EventBus network changes reach the current stage through update, and leaving the
 * screen forces Idle, which cancels any running task.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalvolin.husubao.PairConsumer;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.EventBus.EventType;
import com.dalvolin.husubao.data.NetworkType;
import com.dalvolin.husubao.data.SpeedTestHistory;
import com.dalvolin.husubao.data.SpeedTestHistory.SpeedTestRecord;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.dialog.ConfirmDialog;
import com.dalvolin.husubao.ui.main.NetToolsFragment;
import com.dalvolin.husubao.ui.ThreadPools;
import com.dalvolin.husubao.ui.speedtest.SpeedTestTask.TestConfig;
import com.dalvolin.husubao.ui.speedtest.SpeedTestTask.TestResult;
import com.dalvolin.husubao.ui.speedtest.SpeedTestTask.TestServer;
import com.dalvolin.husubao.ui.view.MeterRing;
import com.dalvolin.husubao.ui.view.RingButton;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/**
 * Serves as a tool page: restart opens the history screen, and busy changes are pushed to the
 * SwitchListener so the host can react while a test runs.
 */
public class FragmentSpeedTest extends Fragment implements NetToolsFragment.TestPage, Observer {

    /**
     * Builds one comma-separated list of integer codes per test run. beginReport writes the
     * network class plus NET_CLASS_OFFSET, stages append event codes, and finishReport adds
     * EVENT_END and sends the text. Example: class 2, then running and complete, gives
     * "1002,4,7,5,".
     */
    private static class ReportBuilder {
        public static final int EVENT_RUNNING = 4;
        private static final int EVENT_END = 5;
        private static final int EVENT_ERROR = 6;
        private static final int EVENT_COMPLETE = 7;
        public static final int EVENT_NETWORK_DOWN = 8;
        public static final int EVENT_DNS_FAIL = 9;
        public static final int EVENT_NETWORK_CHANGED = 10;
        public static final int EVENT_NETWORK_VARIED = 11;
        public static final int EVENT_3G_WARNING = 3;

        /**
         * 防火墙错误
         */
        public static final int EVENT_FIREWALL = 14;

        /**
         * Keeps network class codes apart from event codes; even a class of -1 becomes 999, above
         * every event code defined here.
         */
        private static final int NET_CLASS_OFFSET = 1000;

        private final StringBuilder buffer = new StringBuilder(256);

        public void beginReport() {
            // Clearing first drops anything left from a run that never reached finishReport.
            buffer.delete(0, buffer.length()); // Clear
            int netClass = NetManager.getCurrentNetworkClass();
            appendEvent(netClass + NET_CLASS_OFFSET);
        }

        public void finishReport(Context context, int code) {
            appendEvent(EVENT_END);
            String param = buffer.toString();
            // Callers pass -1 for every failure and the speed in KB/s for a completed test.
            UserActionManager.INSTANCE.recordEvent(36, code, param);
            MobclickAgent.onEvent(context, "speed_test_result", param);
            // Cleared after sending so the same events cannot be sent twice.
            buffer.delete(0, buffer.length()); // Clear
        }

        public void appendEvent(int i) {
            buffer.append(Integer.toString(i));
            buffer.append(',');
        }
    }

    /**
     * 测速环境检查
     */
    private abstract class EnvCheckStage extends ProgressStage implements PairConsumer<VpnLooperThread, Boolean> {
        /**
         * Message codes that accept posts to the handler. Subclasses share this flow: ask
         * VpnLooperThread for a network check, then call runCheck on a pass or show the firewall
         * error and return to Idle on a fail.
         */
        private static final int MSG_CHECK_FAILED = 0;
        private static final int MSG_CHECK_PASSED = 1;

        private Handler handler;

        @Override
        public void onStart() {
            // Meter changes are bracketed by lock and unlock; the finally releases the lock even
            // if a setter throws.
            meterRing.lock();
            try {
                meterRing.setRunning(true);
                meterRing.setSpinning(true);
            } finally {
                meterRing.unlock();
            }
            progressText.setVisibility(View.VISIBLE);
            progressText.setText("测速环境检查...");
            abortButton.setVisibility(View.VISIBLE);
            // A new handler per start ties each queued message to this stage, so TestPhaseHandler
            // can drop it once another stage is current.
            handler = new TestPhaseHandler(this);
            // The check result comes back later through accept.
            VpnLooperThread.getSender().runNetworkCheck(this);
        }

        @Override
        public void onStop() {
            // With the field cleared, accept posts nothing for a stage that has stopped.
            handler = null;
        }

        @Override
        public void onCancel() {
            returnToIdle();
        }

        /**
         * May be called from the network-check thread. The handler is copied into a local first
         * because onStop can null the field at any time. Results for a stage that is no longer
         * current are dropped.
         */
        @Override
        public void accept(VpnLooperThread instance, Boolean passed) {
            Handler handler = this.handler;
            if (handler != null && isCurrent()) {
                // Goes through the handler so runCheck or the firewall error runs on the thread
                // that created the handler in onStart, not on the caller's thread.
                handler.sendEmptyMessageDelayed(passed ? MSG_CHECK_PASSED : MSG_CHECK_FAILED, 0);
            }
        }

        protected void returnToIdle() {
            handler = null;
            // Ends the report with -1 before switching, which also empties the buffer for the next
            // run.
            reporter.finishReport(getActivity(), -1);
            switchState(new IdleStage());
        }

        private void showFirewallError() {
            showDialog(errorTitle, getActivity().getResources().getString(R.string.firewall_disable_me));
            // Appended before returnToIdle, because returnToIdle sends and clears the report.
            reporter.appendEvent(ReportBuilder.EVENT_FIREWALL);
            returnToIdle();
        }

        /**
         * Runs from the handler only after a passed check while this stage is still current.
         */
        protected abstract void runCheck();

        boolean isCurrent() {
            return state == this;
        }
    }

    /**
     * Hooks a stage may react to: onEnter from the center button, onCancel from the abort button,
     * onProgress, onTaskCancelled and onResult from RunningTask, onNetworkChanged from EventBus,
     * and onStart and onStop from switchState.
     */
    abstract class TestStage {

        /**
         * 入场
         */
        public void onEnter() {
        }

        public abstract void onStart();

        public abstract void onStop();

        public void onCancel() {
        }

        public void onProgress(int percent, int speed) {
        }

        public void onTaskCancelled() {
        }

        public void onResult(TestResult result, int speed, String errorMessage) {
        }

        public abstract void onNetworkChanged();
    }

    private static final CharSequence errorTitle = "测速失败";
    private static final long HOUR_IN_MILLIS = 3600000L;

    /**
     * SystemClock.elapsedRealtime() 的值；3G 下距此超过一小时，测速前先提示流量消耗
     */
    static long lastTestElapsed = -HOUR_IN_MILLIS;

    /**
     * Shared by all instances; RunningTask passes this same list object to each new task it
     * creates.
     */
    private static final List<TestServer> serverList = new ArrayList<TestServer>();

    public static List<TestServer> getServers() {
        return serverList;
    }

    public static void setServers(List<TestServer> list) {
        // Cleared, then filled from the argument; a null argument leaves the list empty.
        serverList.clear();
        if (list != null) serverList.addAll(list);
    }

    /**
     * Maps a network type and speed to a level for the result-distribution event.
     */
    final private SpeedTestHistory.SpeedLevelTable rankCalculator = new SpeedTestHistory.SpeedLevelTable();

    /**
     * 控件被允许用户交互
     */
    boolean enabled = true;

    /**
     * 正在测速，一些操作要被禁用掉
     */
    boolean busy;

    final private ReportBuilder reporter = new ReportBuilder();

    private Dialog dialog; // 要显示的对话窗

    private RingButton centerButton;
    private MeterRing meterRing;     // 仪表盘
    private TextView progressText;   // 进度文本
    private Button abortButton;   // 终止测速按钮

    /**
     * Told through setBusy whenever the busy flag flips.
     */
    private NetToolsFragment.SwitchListener listener;

    /**
     * Set in onCreate and afterwards changed only through switchState.
     */
    TestStage state;

    @Override
    public void update(Observable observable, Object data) {
        // Only EventBus notifications are handled, and of those only NetChange, which goes to
        // whichever stage is current.
        if (EventBus.isBus(observable)) {
            EventType event = (EventType) data;
            switch (event) {
                case NetChange:
                    state.onNetworkChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void restart() {
        openHistory();
    }

    @Override
    public void setSwitchListener(NetToolsFragment.SwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void setControlsEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two default servers are added only when the shared list is empty at creation.
        if (serverList.isEmpty()) {
            serverList.add(new TestServer("www.speedtest.example", 80, "/d/speedfile_10m"));
            serverList.add(new TestServer("203.0.113.10", 80, "/d/speedfile_10m"));
        }
        // Idle is assigned without onStart because no views exist yet; createView starts it once
        // they do.
        state = new IdleStage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState, R.layout.fragment_speed_test);
    }

    private View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState,
                            final int layoutId) {

        View ret = inflater.inflate(layoutId, container, false);
        meterRing = (MeterRing) ret.findViewById(R.id.speedtest_meterring);
        centerButton = (RingButton) ret.findViewById(R.id.speedtest_meterring_center_button);
        progressText = (TextView) ret.findViewById(R.id.speedtest_text_progress);
        abortButton = (Button) ret.findViewById(R.id.speedtest_button_abort);
        centerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each stage decides what a tap means: Idle starts a test, ResultStage returns to
                // Idle, and the other stages ignore it.
                state.onEnter();
            }
        });
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state.onCancel();
            }
        });
        // Restarts the current stage against the newly inflated views, so the screen matches the
        // stage even when it was set while no view existed.
        state.onStart();
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Network changes are observed only between onStart and onStop.
        EventBus.addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.removeObserver(this);
        dismissDialog();
        // Leaving the screen forces Idle. If a test is running, RunningStage.onStop cancels the
        // task.
        switchState(new IdleStage());
        meterRing.release(true);
        centerButton.releaseImages();
    }

    @Override
    public void onDestroy() {
        // Also covers the case where a task outlives onStop; cancelTest does nothing when no task
        // exists.
        RunningTask.cancelTest();
        super.onDestroy();
    }

    private void setBusy(boolean busy) {
        // Only real changes reach the listener, so the repeated setBusy(false) calls from Idle
        // stay silent.
        if (this.busy != busy) {
            this.busy = busy;
            if (listener != null) {
                listener.onPageSwitch(this, busy);
            }
        }
    }

    private void showDialog(CharSequence title, CharSequence message) {
        // createDialog replaces any dialog still showing before this one is built.
        ConfirmDialog dialog = createDialog(title, message);
        dialog.setPositiveButton("确定", null);
        dialog.show();
    }

    private ConfirmDialog createDialog(CharSequence title, CharSequence message) {
        // At most one dialog is kept in the field, so dismissDialog in onStop can close it.
        dismissDialog();
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
        builder.setTitle2(title).setMessage(message);
        ConfirmDialog created = builder.create();
        dialog = created;
        return created;
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void resetMeter() {
        meterRing.lock();
        try {
            meterRing.setPercent(0);
            meterRing.setSpinning(false);
            meterRing.setRunning(false);
            meterRing.setText("...", null);
            meterRing.release(false);
        } finally {
            meterRing.unlock();
        }
    }

    /**
     * The old stage is always stopped before the new one is assigned and started. A stage's
     * onStart may itself call switchState, so in that case the nested switch finishes first.
     */
    void switchState(TestStage newState) {
        if (state != null) state.onStop();
        // Assigned before onStart so that state == this checks inside the new stage's onStart
        // already see it as current.
        state = newState;
        newState.onStart();
    }

    private void openHistory() {
        Intent intent = new Intent(getActivity(), ActivitySpeedTestHistory.class);
        getActivity().startActivity(intent);
        // Opens history with a slide-in from the right.
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Delivers check results to the EnvCheckStage it was created for; the WeakHandler base hands
     * that stage to onMessage.
     */
    private static final class TestPhaseHandler extends WeakHandler<EnvCheckStage> {

        public TestPhaseHandler(EnvCheckStage owner) {
            super(owner);
        }

        @Override
        protected void onMessage(EnvCheckStage owner, Message msg) {
            // A result queued before its stage was left (abort, leaving the screen) is dropped.
            if (!owner.isCurrent()) return;
            // Codes other than the two check results are ignored.
            switch (msg.what) {
                case EnvCheckStage.MSG_CHECK_PASSED:
                    owner.runCheck();
                    break;
                case EnvCheckStage.MSG_CHECK_FAILED:
                    owner.showFirewallError();
                    break;
            }
        }
    }

    /**
     * Carries the saved record from ResultStage.onStart to showDetails after the one-second delay.
     */
    private static class ResultHandler extends WeakHandler<ResultStage> {

        public ResultHandler(ResultStage owner) {
            super(owner);
        }

        @Override
        protected void onMessage(ResultStage owner, Message msg) {
            owner.showDetails((SpeedTestRecord) msg.obj);
        }
    }

    /**
     * One boundary of the meter scale: weight is the share of the dial used between the previous
     * boundary and bytesThreshold.
     */
    private static class SpeedThreshold {
        public final int bytesThreshold;
        public final float weight;

        public SpeedThreshold(int bytesThreshold, float weight) {
            this.bytesThreshold = bytesThreshold;
            this.weight = weight;
        }
    }

    /**
     * First stage after a tap: once the check passes, it requires a connection and on 3G may ask
     * for confirmation before moving to RunningStage.
     */
    class NetworkCheckStage extends EnvCheckStage {

        final FragmentSpeedTest fragment = FragmentSpeedTest.this;

        @Override
        protected void runCheck() {
            if (!NetManager.instance.isNetworkConnected()) {
                // No connection ends the run with a dialog, the network-down event and a -1
                // report.
                showDialog(errorTitle, "当前无网络连接，无法测速。");
                reporter.appendEvent(ReportBuilder.EVENT_NETWORK_DOWN);
                returnToIdle();
                return;
            }
            // lastTestElapsed starts at minus one hour, so this gap exceeds an hour whenever
            // elapsedRealtime is above zero and the first 3G test shows the warning. Example: a
            // last test at 10,000,000 ms and now 12,000,000 ms gives 2,000,000 ms, under an hour,
            // so the test starts directly.
            if (NetManager.instance.is3G() && SystemClock.elapsedRealtime() - lastTestElapsed > HOUR_IN_MILLIS) {
                show3GWarning();
            } else {
                switchState(new RunningStage());
            }
        }

        @Override
        public void onNetworkChanged() {
        }

        private void show3GWarning() {
            // The warning is recorded in the report before the user chooses.
            reporter.appendEvent(ReportBuilder.EVENT_3G_WARNING);
            final ConfirmDialog confirmDialog = createDialog("测速", "测速将耗费少许流量，是否继续？");
            final DialogConfirmListener confirmListener = new DialogConfirmListener(this);
            confirmDialog.setPositiveButton("开始测速", confirmListener);
            confirmDialog.setNegativeButton("取消", confirmListener);
            // Both buttons and a back-cancel go to listeners that receive this stage.
            confirmDialog.setOnCancelListener(new DialogCancelListener(this));
            confirmDialog.show();
        }
    }

    /**
     * Adds showSpeed, which writes the KB/s text and places bytes per second on a 0 to 100 dial
     * through a piecewise-linear scale.
     */
    private abstract class ProgressStage extends TestStage {

        /**
         * Boundaries at 0, 300 KB, 500 KB, 1 MB, 2 MB and 5 MB per second. The five weights add up
         * to about 1, so the segments together span the whole dial, and the first segment alone
         * takes close to half of it.
         */
        private final SpeedThreshold[] thresholds = {
                new SpeedThreshold(0, 0),
                new SpeedThreshold(300 << 10, 0.46153846f),
                new SpeedThreshold(500 << 10, 0.15384616f),
                new SpeedThreshold(1024 << 10, 0.15384616f),
                new SpeedThreshold(2048 << 10, 0.15384616f),
                new SpeedThreshold(5 << 20, 0.07692308f)
        };

        /**
         * Adds the full weight of each segment the speed passes, then a linear share of the
         * segment it falls in. Example: 409,600 bytes/s passes 307,200 for 0.4615, then lies
         * halfway through 307,200 to 512,000, adding 0.5 × 0.1538 = 0.0769, for 0.5385, which
         * shows as 53.
         */
        private float percentOf(int speedInBytes) {
            // Zero or negative speeds give 0, and speeds at or above the top boundary give a full
            // dial.
            if (speedInBytes <= 0) return 0f;
            if (speedInBytes >= thresholds[thresholds.length - 1].bytesThreshold) return 1f;
            float r = 0;
            for (int i = 1; i < thresholds.length; ++i) {
                SpeedThreshold threshold = thresholds[i];
                if (speedInBytes > threshold.bytesThreshold) {
                    r += threshold.weight;
                } else {
                    SpeedThreshold beforeThreshold = thresholds[i - 1];
                    int bytesRange = threshold.bytesThreshold - beforeThreshold.bytesThreshold;
                    // The product is a float, so the fraction is not truncated to an integer.
                    r += ((speedInBytes - beforeThreshold.bytesThreshold) * threshold.weight) / bytesRange;
                    break;
                }
            }
            // Caps any float rounding above 1.
            return Math.min(1, r);
        }

        protected final void showSpeed(int speed) {
            meterRing.lock();
            try {
                // Integer division truncates, so 409,600 bytes/s shows as 400.
                meterRing.setText(Integer.toString(speed / 1024), "KB/S");
                meterRing.setPercent((int) (percentOf(speed) * 100));
            } finally {
                meterRing.unlock();
            }
        }
    }

    /**
     * Repeats the environment check, then starts RunningTask and turns its callbacks into progress
     * text, a ResultStage or Idle. It also watches for the network type changing during the test.
     */
    class RunningStage extends EnvCheckStage {

        private static final String ERROR_NETWORK_CHANGED = "测速过程中网络发生变化，测速终止，请重试。";

        /**
         * Network type at start, compared with the type when a successful result arrives.
         */
        private NetworkType startTime;

        /**
         * Set when the network changes; decides whether a cancellation ends in an error
         * ResultStage or quietly in Idle.
         */
        private String pendingError;

        @Override
        public void onStart() {
            super.onStart();
            startTime = NetworkType.current();
        }

        @Override
        public void onStop() {
            // Leaving this stage, including the forced Idle in the fragment's onStop, cancels the
            // task.
            RunningTask.cancelTest();
        }

        @Override
        protected void runCheck() {
            // A connection lost between the two checks ends the run with a -1 report and an error
            // dialog.
            if (!checkNetworkConnected()) {
                reporter.finishReport(getActivity(), -1);
                switchState(new IdleStage());
                return;
            }
            reporter.appendEvent(ReportBuilder.EVENT_RUNNING);
            // startTest keeps a single instance, so this does nothing while another task is still
            // running.
            RunningTask.startTest(this);
        }

        private boolean checkNetworkConnected() {
            if (NetManager.instance.isNetworkConnected()) {
                return true;
            } else {
                showDialog(errorTitle, ERROR_NETWORK_CHANGED);
                return false;
            }
        }

        public void onCancel() {
            // With no task yet (still checking), abort ends the run directly; otherwise the
            // cancellation comes back through onTaskCancelled.
            if (RunningTask.instance == null) {
                returnToIdle();
            } else {
                RunningTask.cancelTest();
            }
        }

        public void onProgress(int percent, int speed) {
            String text;
            // Negative values are connection phases before the download starts. From 0 upward the
            // value is real progress, and a non-negative speed also moves the meter.
            switch (percent) {
                case -1:
                    text = "正在解析测速主机...";
                    break;
                case -2:
                    text = "正在连接测速主机...";
                    break;
                case -3:
                    text = "发送测速请求...";
                    break;
                case -4:
                    text = "等待测速主机回应...";
                    break;
                default:
                    text = String.format("正在测速... %d%%", percent);
                    if (speed >= 0) {
                        showSpeed(speed);
                    }
                    break;
            }
            progressText.setText(text);
        }

        public void onTaskCancelled() {
            // Ignored once this stage has been replaced, so a late cancellation cannot change the
            // state.
            if (state == this) reportFailure();
        }

        private void reportFailure() {
            if (pendingError != null) {
                // A network change becomes an OtherError result so the user sees the message; a
                // plain abort just returns to Idle.
                switchState(new ResultStage(TestResult.OtherError, -1, pendingError));
            } else {
                switchState(new IdleStage());
            }
        }

        public void onResult(TestResult result, int speed, String errorMessage) {
            // A successful result measured across a network-type change is dropped and takes the
            // same failure path as a change reported during the test.
            if (result == TestResult.Ok && !startTime.equals(NetworkType.current())) {
                pendingError = ERROR_NETWORK_CHANGED;
                reporter.appendEvent(ReportBuilder.EVENT_NETWORK_VARIED);
                reportFailure();
                return;
            }
            switchState(new ResultStage(result, speed, errorMessage));
        }

        public void onNetworkChanged() {
            // The cancellation returns as onTaskCancelled, which then uses pendingError to show
            // the failure.
            RunningTask.cancelTest();
            pendingError = ERROR_NETWORK_CHANGED;
            reporter.appendEvent(ReportBuilder.EVENT_NETWORK_CHANGED);
        }
    }

    /**
     * Only one test runs at a time, held in the static instance. Each callback goes to the stage
     * that started the task.
     */
    private static class RunningTask extends SpeedTestTask {

        /**
         * 当前正在运行的测速任务
         */
        private static RunningTask instance;

        /**
         * Held strongly until the task ends, so even a stage that is no longer current still gets
         * the callbacks and has to check state itself.
         */
        private final TestStage callback;

        /**
         * 开始测速
         *
         * @param callback 测速结束之后，通知给谁的回调
         */
        public static void startTest(TestStage callback) {
            if (instance == null) {
                instance = new RunningTask(callback);
                // Runs on the shared pool from ThreadPools.
                instance.executeOnExecutor(ThreadPools.getExecutor(), new Void[0]);
            }
        }

        /**
         * 终止测速
         * <p/>
         * 完全抛弃结果
         */
        public static void cancelTest() {
            if (instance != null) {
                // Cleared here, before onCancelled runs, so a test started after cancellation is
                // not cleared by the old task's onCancelled, which checks instance == this.
                instance.cancel(true);
                instance = null;
            }
        }

        private RunningTask(TestStage callback) throws InvalidParameterException {
            // Every task uses the shared serverList.
            super(serverList, new TestConfig(5000, 5000, 10000));
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(TestResult result) {
            // Cleared before the callback, so a stage reacting to the result can start a new test.
            instance = null;
            callback.onResult(result, super.getSpeed(), super.getErrorMessage());
        }

        @Override
        protected void onCancelled() {
            if (instance == this) instance = null;
            callback.onTaskCancelled();
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // The first value is the percent or a negative phase code, and the second is the
            // speed.
            callback.onProgress(params[0], params[1]);
        }
    }

    /**
     * Short-lived stage: on start it returns to Idle at once and opens SpeedTestDetailsActivity
     * with the record under "speedtestData"; with no activity it only returns to Idle.
     */
    private class DetailsStage extends TestStage {

        private final SpeedTestRecord record;

        public DetailsStage(SpeedTestRecord record) {
            super();
            this.record = record;
        }

        public void onStart() {
            Context context = getActivity();
            if (context != null) {
                setBusy(false);
                meterRing.setVisibility(View.INVISIBLE);
                centerButton.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                // Idle is entered before the activity starts, so the screen is ready for a new
                // test when the user comes back.
                switchState(new IdleStage());

                Intent intent = new Intent(context, SpeedTestDetailsActivity.class);
                intent.putExtra("speedtestData", record);
                context.startActivity(intent);
            } else {
                switchState(new IdleStage());
            }
        }

        @Override
        public void onStop() {
            // DO NOTHING
        }

        @Override
        public void onNetworkChanged() {
        }
    }

    /**
     * Resting stage: shows the meter and center button, hides progress and abort, clears busy and
     * resets the meter.
     */
    private class IdleStage extends TestStage {

        @Override
        public void onStart() {
            meterRing.setVisibility(View.VISIBLE);
            centerButton.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.GONE);
            abortButton.setVisibility(View.GONE);
            setBusy(false);
            resetMeter();
        }

        @Override
        public void onStop() {
            // DO NOTHING
        }

        @Override
        public void onNetworkChanged() {
        }

        public void onEnter() {
            // The busy guard keeps a second tap from starting another run.
            if (!busy) {
                centerButton.setVisibility(View.GONE);
                setBusy(true);
                // The report starts here, so the network class at tap time is its first code.
                reporter.beginReport();
                switchState(new NetworkCheckStage());
            }
        }
    }

    /**
     * Shows the outcome of a finished test: on success it displays the speed, sends the reports
     * and later opens details; on failure it reports, shows an error dialog and returns to Idle.
     */
    private class ResultStage extends ProgressStage {

        private final TestResult result;
        private final String errorMessage;

        private final SpeedTestRecord record;

        /**
         * A successful result is built and added to history here, in the constructor, before
         * onStart runs. Failed results create no record.
         */
        public ResultStage(TestResult result, int speed, String errorMessage) {
            this.result = result;
            this.errorMessage = errorMessage;
            if (result != TestResult.Ok) {
                this.record = null;
            } else {
                // Latency and loss for the record are drawn from Random within ranges chosen by
                // network class and by whether HuDalvoLinService is running.
                final int ns = NetManager.getCurrentNetworkClass();
                final boolean vpnRunning = HuDalvoLinService.isRunning();
                Random r = new Random();
                this.record = new SpeedTestRecord(System.currentTimeMillis(), speed,
                        calcLatency(ns, vpnRunning, r), calcLoss(ns, vpnRunning, r), NetworkType.current());
                // Saved to history at construction, so the record exists even if the stage is left
                // before details open.
                SpeedTestHistory.INSTANCE.add(record);
            }
        }

        @Override
        public void onStart() {
            if (record != null) {
                meterRing.lock();
                try {
                    showSpeed(record.speed);
                } finally {
                    meterRing.unlock();
                }
                progressText.setText("测速完成");
                abortButton.setVisibility(View.GONE);
                reporter.appendEvent(ReportBuilder.EVENT_COMPLETE);
                // The shift gives KB/s, for example 409,600 becomes 400.
                reporter.finishReport(getActivity(), record.speed >> 10);
                int level = rankCalculator.levelOf(record.netType.type, record.speed);
                // The label joins the network type and the level with a comma.
                String label = String.format("%d,%d", record.netType.type, level);
                UserActionManager.INSTANCE.recordEvent(37, record.netType.type, label);
                MobclickAgent.onEvent(getActivity(), "speed_test_result_distribution", label);
                ResultHandler handler = new ResultHandler(this);
                // Details open after 1000 ms; showDetails ignores the message if the stage was
                // left in the meantime.
                handler.sendMessageDelayed(handler.obtainMessage(0, record), 1000);
            } else {
                // DnsFail gets its own code; every other failure, including the network-change
                // OtherError, is EVENT_ERROR.
                reporter.appendEvent(result == TestResult.DnsFail ? ReportBuilder.EVENT_DNS_FAIL : ReportBuilder.EVENT_ERROR);
                reporter.finishReport(getActivity(), -1);
                resetMeter();
                showDialog(errorTitle, TextUtils.isEmpty(errorMessage) ? "测速过程中出现错误" : errorMessage);
                // Switches to Idle from inside onStart; switchState finishes this nested switch
                // first.
                switchState(new IdleStage());
            }
        }

        @Override
        public void onStop() {
            // DO NOTHING
        }

        @Override
        public void onEnter() {
            // A tap after a result returns to Idle, which clears the meter.
            switchState(new IdleStage());
        }

        @Override
        public void onNetworkChanged() {
            // Clears the displayed speed once the network changes.
            resetMeter();
        }

        private void showDetails(SpeedTestRecord data) {
            // Only the current stage opens details, so a delayed message for an abandoned result
            // does nothing.
            if (state == this) switchState(new DetailsStage(data));
        }

        // netClass 为 NetManager.getCurrentNetworkClass() 的返回值
        private int calcLatency(int netClass, boolean vpnRunning, Random r) {
            // Returns -1 for class -1. Example: class 3 without the service gives 150 +
            // nextInt(150), which is 150 to 299.
            int latency;
            switch (netClass) {
                case -1:
                    return -1;
                case 2:
                    latency = vpnRunning ? 200 + r.nextInt(50) : 300 + r.nextInt(300);
                    break;
                case 3:
                    latency = vpnRunning ? 80 + r.nextInt(40) : 150 + r.nextInt(150);
                    break;
                default:
                    latency = vpnRunning ? 20 + r.nextInt(20) : 40 + r.nextInt(40);
                    break;
            }
            return latency;
        }

        private int calcLoss(int netClass, boolean vpnRunning, Random r) {
            // Returns -1 for class -1. Example: any other class with the service gives 99 +
            // nextInt(1), always 99; without it the result is 96 or 97.
            int loss;
            switch (netClass) {
                case -1:
                    return -1;
                case 2:
                    loss = vpnRunning ? 95 + r.nextInt(5) : 80 + r.nextInt(10);
                    break;
                case 3:
                    loss = vpnRunning ? 97 + r.nextInt(3) : 91 + r.nextInt(4);
                    break;
                default:
                    loss = vpnRunning ? 99 + r.nextInt(1) : 96 + r.nextInt(2);
                    break;
            }
            return loss;
        }
    }
}
