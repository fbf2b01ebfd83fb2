/*
 * Drives the app's main screen. It inflates the layout, builds the traffic and speed panels, and
 * runs the center view through a small state machine: StateController switches among StoppedState,
 * ConnectedState and IdleState. Between onStart and onStop the fragment listens to EventBus,
 * ApplicationState, DelayTestManager, SuperModeManager and ServiceTimer, and onStop unregisters
 * all of them and drops queued handler messages. VPN connect and disconnect events switch states,
 * network changes update the error banner, and delay results move the center view's target speed.
 * Lifecycle callbacks also run one-time or conditional prompts, remembering what was shown in
 * SharedPreferences and AppSettings.
 */
package com.dalvolin.husubao.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.config.AppConfig;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.FeedbackManager;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.data.MonthlyReport;
import com.dalvolin.husubao.data.SuperModeManager;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.service.ServiceTimer;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.SpareTraffic;
import com.dalvolin.husubao.ui.dialog.FloatPermissionDialog;
import com.dalvolin.husubao.ui.dialog.RecommendDialog;
import com.dalvolin.husubao.ui.speedmeter.SpeedTestController;
import com.dalvolin.husubao.ui.view.CenterOpenView;
import com.dalvolin.husubao.ui.view.ConfirmDialog;
import com.dalvolin.husubao.ui.view.TextBindObserver;
import com.dalvolin.husubao.ui.view.TrafficGroup;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.ApplicationState;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.LogUtil;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.husubao.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.Observable;
import java.util.Observer;

/**
 * Receives super mode start and stop through ModeListener. As an Observer it receives updates from
 * several Observables, and update() tells them apart by identity.
 */
public class MainFragment extends Fragment implements SuperModeManager.ModeListener, Observer {

    /** MainUI创建的次数的key的名字 */
    private final static String CREATE_COUNT_KEY = "mainUI_createCount";

    /**
     * Null until onCreateView builds it, and its state stays null until onStart calls initState,
     * so nothing may read state before the first onStart.
     */
    public StateController stateController;
    /**
     * Carries the delayed Wi-Fi tip and mobile traffic messages; onStop removes every pending
     * message so none fires while the fragment is stopped.
     */
    private final MainHandler handler = new MainHandler(this);
    private CenterOpenView centerView;
    private ImageView accelButton;
    public TrafficPanel trafficPanel;
    public SpeedPanel speedPanel;
    private ConfirmDialog feedbackDialog;
    /**
     * While true, DelayTestManager updates are ignored in update(); only onActivityResult with
     * REQUEST_CODE sets it back to false.
     */
    boolean waitingForResult = false;
    private static final int REQUEST_CODE = 0x112;
    private final UsageReminder usageReminder = new UsageReminder();
    /**
     * Bound to timerValueView in inflateContent and registered on ServiceTimer only between
     * onStart and onStop.
     */
    private TextBindObserver serviceTimer;
    private TextView timerValueView;
    private TextView errorRemindView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the update check on every fragment creation, before any view exists.
        UmengUpdateAgent.update(getActivity());
        showMiuiTipOnSecondLaunch();
        checkDailyReport();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContent(inflater, container, savedInstanceState, R.layout.fragment_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initState must run before refreshNetStatus, because refreshNetStatus dereferences
        // stateController.state. After initState that state is never null.
        usageReminder.showIfNeeded();
        setTimerBackground(SuperModeManager.INSTANCE.isRunning());
        EventBus.addObserver(this);
        this.stateController.initState();
        this.refreshNetStatus();
        ApplicationState.instance.addObserver(this);
        DelayTestManager.INSTANCE.addObserver(this);
        SuperModeManager.INSTANCE.addListener(this);
        ServiceTimer.INSTANCE.addObserver(this.serviceTimer);
        // Pushes the current timer value into the label at once, since it was not observing
        // ServiceTimer while stopped.
        this.serviceTimer.refresh();
    }

    @Override
    public void onModeChanged(SuperModeManager.ModeEvent e) {
        // Only Start and Stop change anything. Stop restores the plain timer background and the
        // network-check display, and Start switches both to super mode.
        if (e == SuperModeManager.ModeEvent.Stop) {
            setTimerBackground(false);
            this.centerView.onNetworkCheck();
        } else if (e == SuperModeManager.ModeEvent.Start) {
            setTimerBackground(true);
            this.centerView.showSuperMode();
        }
    }

    private void setTimerBackground(boolean isPlus) {
        if (isPlus) {
            this.timerValueView.setBackgroundResource(R.drawable.bg_main_servicetimervalue_speed);
        } else {
            this.timerValueView.setBackgroundResource(R.drawable.bg_main_servicetimervalue);
        }
    }

    /**
     * Called from every onResume. The extras are removed after being read, so the same
     * notification is counted once, and the VPN open request is acted on once, even across later
     * resumes.
     */
    private void handleNoticeIntent() {
        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        int noticeId = intent.getIntExtra("notice_id", -1);
        // Notice ids 4 and 5 each record a different user-action value and analytics event; any
        // other id, including the default -1, records nothing.
        if (noticeId == 4) {
            LogUtil.d("来自[新应用支持]通知");
            UserActionManager.INSTANCE.recordValue(46, 7);
            MobclickAgent.onEvent(AppContext.getInstance(), "notification_new_app_read2");
        } else if (noticeId == 5) {
            LogUtil.d("来自[长时间未开启VPN]通知");
            UserActionManager.INSTANCE.recordValue(46, 6);
            MobclickAgent.onEvent(AppContext.getInstance(), "notification_launch_app_read2");
        }
        intent.removeExtra("notice_id");
        if (intent.getBooleanExtra("open_vpn", false)) {
            LogUtil.d("try to open vpn");
            intent.removeExtra("open_vpn");
            // Opens the VPN only when the service is not already running. It does this by calling
            // the center view owner's onSecondPageClick, the same path a tap on the center view
            // takes.
            if (!HuDalvoLinService.isRunning()) {
                CenterOpenView.Listener o = this.centerView.getOwner();
                if (o != null) {
                    o.onSecondPageClick(this.centerView);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ServiceTimer.INSTANCE.deleteObserver(this.serviceTimer);
        // Passing null clears every pending message and callback, so a queued Wi-Fi or mobile tip
        // is dropped rather than shown after stop.
        this.handler.removeCallbacksAndMessages(null);
        EventBus.removeObserver(this);
        ApplicationState.instance.deleteObserver(this);
        DelayTestManager.INSTANCE.deleteObserver(this);
        SuperModeManager.INSTANCE.removeListener(this);
    }

    /**
     * timerValueView must be found before the TextBindObserver wraps it. The panels and the center
     * view are wired here, but the state controller starts with no state until onStart.
     */
    private View inflateContent(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
        View contentView = inflater.inflate(layoutId, container, false);
        this.timerValueView = (TextView) contentView.findViewById(R.id.service_timer_value);
        this.serviceTimer = new TextBindObserver(this.timerValueView);
        this.errorRemindView = (TextView) contentView.findViewById(R.id.text_errorremind);

        initPanels(contentView);

        this.centerView = (CenterOpenView) contentView.findViewById(R.id.centerView);
        this.accelButton = (ImageView) contentView.findViewById(R.id.accel_detail_button);
        this.accelButton.setOnClickListener(new AccelDetailClickListener(this));

        this.centerView.setOnOwnerListener(new CenterOpenHandler(this));

        this.stateController = new StateController();

        return contentView;
    }

    /**
     * 重新启动极速模式
     */
    final void restartSpeedMode() {
        // Reports a stop event before starting. The tag is 3 when super mode is already running,
        // which also shows a restart toast, and 7 otherwise; start() is called in both cases.
        SuperModeManager manager = SuperModeManager.INSTANCE;

        SuperModeManager.UltraModeEvent evt = SuperModeManager.UltraModeEvent.newStopEvent();
        int tag = 7;
        if (manager.isRunning()) {
            tag = 3;
            Toast.makeText(this.getActivity(), "极速模式计时重新开启", Toast.LENGTH_SHORT).show();
        }
        evt.report(this.getActivity(), tag);
        manager.start();
    }

    /**
     * 检查是不是第二次运行，而且是MIUI，如果是则显示警告对话框 <br>
     * 该方法完成后，键值“mainUI_createCount”对应的数值为：0-未运行；1-
     * 已运行一次；2-已运行两次及以上
     */
    private void showMiuiTipOnSecondLaunch() {
        // Run from onCreate, so the activity is attached. A first run moves the count from 0 to 1,
        // and a second run moves it from 1 to 2 and may show the dialog. At 2 or more nothing is
        // written, so the dialog appears at most once.
        SharedPreferences sp = getActivity().getSharedPreferences("system", Context.MODE_PRIVATE);
        int value = sp.getInt(CREATE_COUNT_KEY, 0);
        SharedPreferences.Editor editor = sp.edit();
        if (value == 0) {
            // 已运行一次
            editor.putInt(CREATE_COUNT_KEY, 1);
            editor.commit();
        } else if (value == 1) {
            // 已运行两次
            editor.putInt(CREATE_COUNT_KEY, 2);
            editor.commit();
            // A null or blank property means the device is not MIUI, and no dialog is shown.
            String miui = Utils.getSystemProperty("ro.miui.ui.version.name");
            if (miui != null && miui.trim().length() != 0) {
                new FloatPermissionDialog(this.getActivity()).show();
            }
        }
    }

    /**
     * 跨天时，发送定制VPN关闭的数据
     */
    private void checkDailyReport() {
        // Only works while the first-send flag is true. The first call stores today as the use
        // date when none is saved (0). A later call on a different day with nonzero traffic today
        // posts the speed-up alert once and clears the flag, so it never repeats.
        if (AppSettings.getInstance().isFirstSendVpnRevoke()) {
            int lastUseDay = AppSettings.getInstance().getUseDate();
            int currentDay = CalendarUtils.todayLocal();
            if (lastUseDay == 0) {
                lastUseDay = currentDay;
                AppSettings.getInstance().setUseDate(lastUseDay);
            }
            if (currentDay != lastUseDay && AppListController.getInstance().getTrafficToday() > 0) {
                AppSettings.getInstance().setFirstSendVpnRevoke(false);
                InfoManager.INSTANCE.addInfo(InformationData.createSpeedupAlert());
            }
        }
    }

    /**
     * Only acts when the activity is alive. A pending monthly report with spared > 0 becomes an
     * info item, and the dialog appears only if InfoManager accepted the item.
     */
    private boolean checkTrafficReport(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            MonthlyReport mr = AppListController.getInstance().takePendingStats();
            if (mr != null && mr.spared > 0) {
                InformationData infoData = InformationData.fromMonthReport(mr);
                if (InfoManager.INSTANCE.addInfo(infoData)) {
                    UIUtils.showTrafficReportDialog(mr.getSummaryText(), infoData, activity);
                }
            }
        }
        return false;
    }

    /**
     * 检查是否有未读的反馈留言，如果有，则显示对话框进行提示
     */
    private void checkFeedbackUnread() {
        // The dialog is created once and reused. If creation returns null nothing is shown, and
        // the next unread check tries again.
        if (FeedbackManager.Holder.INSTANCE.hasUnread()) {
            if (feedbackDialog == null) {
                feedbackDialog = UIUtils.showHasUnreadFeedbackDialog(getActivity());
                if (feedbackDialog == null) {
                    return;
                }
            }
            if (!feedbackDialog.isShowing()) {
                feedbackDialog.show();
            }
        }
    }

    /**
     * Skipped while the recommend dialog is showing, so two dialogs don't stack. The hasMessages
     * check keeps repeated IdleState inits from queueing a second tip. The flag is cleared only
     * when showWifiTip actually displays the dialog.
     */
    private void scheduleWifiTip() {
        if (this.usageReminder.isShowing()) {
            return;
        }
        if (AppSettings.getInstance().isFirstStartWifi()) {
            if (NetManager.getInstance().isWifi()) {
                if (!this.handler.hasMessages(MainHandler.MSG_WIFI_TIP)) {
                    this.handler.sendEmptyMessageDelayed(MainHandler.MSG_WIFI_TIP, 2000);
                }
            }
        }
    }

    /**
     * All four conditions must hold: compression on, first mobile start, a 3G connection and not
     * WAP. Unlike the Wi-Fi tip there is no duplicate check here; the flag is cleared when the
     * message reaches refreshTraffic.
     */
    private void scheduleMobileTip(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (AppSettings.getInstance().isCompressEnabled()) {
            if (AppSettings.getInstance().isFirstMobileNetStart()) {
                if (NetManager.getInstance().is3G()) {
                    if (!NetManager.isWapCurrent(activity)) {
                        handler.sendEmptyMessageDelayed(MainHandler.MSG_STATE_CHECK, 2000);
                    }
                }
            }
        }
    }

    public static void showNetworkDownToast() {
        if (!NetManager.instance.isNetworkConnected()) {
            UIUtils.showToast(3, "当前网络断开，加速服务暂停");
        }
    }

    private void initPanels(View contentView) {
        this.trafficPanel = new TrafficPanel(contentView);
        this.speedPanel = new SpeedPanel(contentView);
    }

    /**
     * Each resume re-checks unread feedback and the pending monthly report, refreshes traffic and
     * the center view, and resets the target speed from the last delay result before handling the
     * launch intent.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkFeedbackUnread();
        checkTrafficReport(getActivity());
        trafficPanel.updateTraffic();
        this.centerView.tick();
        DelayTestManager.TestResult delay = DelayTestManager.INSTANCE.getLastResult();
        // getLastResult() is dereferenced directly, so DelayTestManager must always have a last
        // result available here.
        this.centerView.setTargetSpeed(delay.estimatedDelay);
        this.handleNoticeIntent();
    }

    /**
     * commit() writes synchronously, so the flag is cleared on disk before initState goes on.
     */
    private void clearFlag(SharedPreferences sp, String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, false);
        editor.commit();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Dispatches on the source. EventBus updates carry an EventType, ApplicationState updates
        // only trigger a status refresh, and DelayTestManager updates are used only when no result
        // is being waited for.
        if (EventBus.isBus(observable)) {
            onEvent((EventBus.EventType) data);
        } else if (observable == ApplicationState.instance) {
            refreshNetStatus();
        } else if (observable == DelayTestManager.INSTANCE && !waitingForResult) {
            DelayTestManager.TestResult delay = DelayTestManager.INSTANCE.getLastResult();
            // Only the Init, FirstTime, NetChange and VpnChange causes move the target speed;
            // results with any other cause leave the center view unchanged.
            switch (delay.getCause()) {
            case Init:
            case FirstTime:
            case NetChange:
            case VpnChange:
                this.centerView.setTargetSpeed(delay.estimatedDelay);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 非阻塞状态时，显示或隐藏网络状态提示
     */
    private void refreshNetStatus() {
        // While the current state is blocking (ConnectedState), the banner is left alone.
        // ConnectedState.onHide calls this again after switching away, so the latest description
        // is shown then. netStateDesc must not be null, because it is trimmed.
        String netStateDesc = ApplicationState.instance.getNetStateDesc();
        if (!this.stateController.state.isBlocking()) {
            if (TextUtils.isEmpty(netStateDesc.trim())) {
                this.errorRemindView.setVisibility(View.GONE);
            } else {
                this.errorRemindView.setVisibility(View.VISIBLE);
                this.errorRemindView.setText(netStateDesc);
            }
        }
    }

    /**
     * EventBus events that map to state changes or refreshes; unknown types fall through to
     * default.
     */
    private void onEvent(EventBus.EventType type) {
        switch (type) {
        case VpnConnected:
            // A started state is not interrupted. For example, while ConnectedState is running its
            // test, a VpnConnected event is ignored; otherwise the old state is refreshed and
            // IdleState takes over.
            if (!this.stateController.state.started) {
                this.stateController.state.onRefresh();
                this.stateController.switchTo(new IdleState());
            }
            break;
        case VpnDisconnected:
            // Always refreshes the current state before stopping. For ConnectedState that releases
            // its test panel, and it switches states itself inside onHide before this StoppedState
            // replaces it.
            this.stateController.state.onRefresh();
            this.stateController.switchTo(new StoppedState());
            break;
        case NewFeedbackReply:
            checkFeedbackUnread();
            break;
        case TrafficChange:
            trafficPanel.updateTraffic();
            break;
        default:
            break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.centerView.pause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes leave waitingForResult unchanged.
        if (requestCode == REQUEST_CODE) {
            waitingForResult = false;
        }
    }

    /**
     * 控制MainUI页面流程的类
     *
     */
    public class StateController {

        /**
         * Replaced only through switchTo; each state decides what the center view and accelerate
         * button show.
         */
        public ViewState state;
        private boolean initialized;

        public boolean isStarted() {
            return this.state.started;
        }

        /**
         * The "init_1.1.1" flag defaults to true, so the first start sends an activation event and
         * clears the flag. When the service is running, any old state is refreshed and IdleState
         * takes over. Otherwise the state changes only if it is not already ConnectedState: a
         * first start goes to ConnectedState and starts its speed test, and any other start
         * refreshes the old state and goes to StoppedState.
         */
        private void initState() {
            Activity a = getActivity();
            SharedPreferences sp = a.getSharedPreferences("system", Context.MODE_PRIVATE);
            // Read again on every onStart, so after the flag is cleared, later starts take the
            // non-initialized branches.
            this.initialized = sp.getBoolean("init_1.1.1", true);
            if (this.initialized) {
                MobclickAgent.onEvent(a, "activation", Boolean.toString(FileUtils.isSDCardExist()));
                clearFlag(sp, "init_1.1.1");
            }
            if (HuDalvoLinService.isRunning()) {
                if (this.state != null) {
                    this.state.onRefresh();
                }

                this.switchTo(new IdleState());
                return;
            }
            if (this.state == null || this.state.getClass() != ConnectedState.class) {
                if (this.initialized) {
                    this.switchTo(new ConnectedState());
                    this.state.start();
                } else {
                    if (this.state != null) {
                        this.state.onRefresh();
                    }
                    this.switchTo(new StoppedState());
                }
            }
        }

        /**
         * Does not hide or refresh the previous state; callers that need that, such as onEvent and
         * initState, call onRefresh first. The field is assigned before init so code running
         * inside init sees the new state.
         */
        public void switchTo(ViewState state) {
            this.state = state;
            this.state.init();
        }

    }

    /**
     * The started flag is set only by start() and cleared by onShow, onHide and onRefresh. onEvent
     * reads it to avoid interrupting a running state.
     */
    public abstract class ViewState {
        private boolean started = false;

        public boolean isBlocking() {
            return false;
        }

        /**
         * Final, so started is always true before a subclass's doStart runs.
         */
        public final void start() {
            this.started = true;
            this.doStart();
        }

        protected abstract void init();

        protected abstract void doStart();

        public void onShow() {
            this.started = false;
        }

        public void onHide() {
            this.started = false;
        }

        public void onRefresh() {
            this.started = false;
        }

    }

    private class StoppedState extends ViewState {

        @Override
        public void init() {
            // Puts the center view into its long-press display and hides the accelerate button;
            // onRefresh repeats this same setup.
            centerView.onLongPress();
            accelButton.setVisibility(View.GONE);
        }

        @Override
        public void doStart() {
        }

        @Override
        public void onRefresh() {
            super.onRefresh();
            this.init();
        }

        @Override
        public void onHide() {
            super.onHide();
        }

    }

    /**
     * The only blocking state, so refreshNetStatus leaves the banner alone while it is active. It
     * owns a SpeedTestController created in init and started in doStart.
     */
    private class ConnectedState extends ViewState {
        private SpeedTestController connectPanel;

        @Override
        public void init() {
            this.connectPanel = new SpeedTestController(MainFragment.this);
        }

        @Override
        protected void doStart() {
            this.connectPanel.start();
            centerView.showChecking();
            accelButton.setVisibility(View.GONE);
        }

        @Override
        public boolean isBlocking() {
            return true;
        }

        /**
         * Leaves this state on its own: it shows the closed VPN display, switches to IdleState if
         * the service runs and to StoppedState if not, then refreshes the banner now that the
         * state is non-blocking.
         */
        @Override
        public void onHide() {
            super.onHide();
            centerView.showVpnClosed();

            if (HuDalvoLinService.isRunning()) {
                stateController.switchTo(new IdleState());
            } else {
                stateController.switchTo(new StoppedState());
            }
            refreshNetStatus();
        }

        /**
         * Stops the running test before leaving through onHide.
         */
        public void onShow() {
            super.onShow();
            this.connectPanel.stop();
            this.onHide();
        }

        /**
         * Releases the test controller instead of only stopping it, then leaves through onHide.
         */
        public void onRefresh() {
            super.onRefresh();
            this.connectPanel.release();
            this.onHide();
        }

    }

    private class IdleState extends ViewState {

        @Override
        public void init() {
            // Shows the accelerate button and picks the super mode or network-check display from
            // SuperModeManager, then schedules the first-time Wi-Fi and mobile tips.
            accelButton.setVisibility(View.VISIBLE);

            if (SuperModeManager.INSTANCE.isRunning()) {
                centerView.showSuperMode();
            } else {
                centerView.onNetworkCheck();
            }

            scheduleWifiTip();
            scheduleMobileTip(getActivity());
        }

        @Override
        public void onHide() {
            super.onHide();
        }

        @Override
        public void doStart() {
        }

    }

    /**
     * 手机网络时的下载流量面板
     *
     */
    public final class TrafficPanel implements View.OnClickListener {

        /**
         * Clicking the group opens the spare traffic screen.
         */
        public final TrafficGroup trafficGroup;

        private Animation inAnim;
        private Animation outAnim;

        public TrafficPanel(View contentView) {
            Context ctx = contentView.getContext();
            this.inAnim = AnimationUtils.loadAnimation(ctx, R.anim.push_down_in);
            this.outAnim = AnimationUtils.loadAnimation(ctx, R.anim.push_down_out);
            // fillAfter keeps the last frame of the out animation, so the group stays visually
            // hidden after hideTraffic; clickability is switched off there too.
            this.outAnim.setFillAfter(true);
            this.trafficGroup = (TrafficGroup) contentView.findViewById(R.id.traffic_group);
            this.trafficGroup.setOnClickListener(this);
        }

        /**
         * 流量切换至手机网络，刷新表格数据
         */
        public void refreshTraffic() {
            // Clearing the first-mobile-start flag here stops scheduleMobileTip from queueing this
            // message again.
            AppSettings.getInstance().setFirstMobileNetStart(false);
            trafficGroup.reset();
            trafficGroup.showBanner("开始为您节省流量", true, false);
        }

        public void showTraffic() {
            this.trafficGroup.setVisibility(View.VISIBLE);
            this.trafficGroup.startAnimation(this.inAnim);
            this.trafficGroup.setClickable(true);
        }

        public void hideTraffic() {
            this.outAnim.setAnimationListener(new TrafficAnimationListener(this));
            this.trafficGroup.startAnimation(this.outAnim);
            this.trafficGroup.setClickable(false);
        }

        public void updateTraffic() {
            trafficGroup.refresh();
        }

        @Override
        public void onClick(View view) {
            // Only the traffic_group id is handled, since this listener is attached to that view
            // alone.
            switch (view.getId()) {
                case R.id.traffic_group:
                    UIUtils.turnActivityWithDefaultAnimation(getActivity(), SpareTraffic.class);
                    break;
            }
        }

    }

/*------------------------------ 主界面上的极速模式提示 ------------------------------*/

    public final class SpeedPanel {

        public final TextView speedText;
        private final View speedView;
        private final LinearLayout appListGroup;
        /**
         * Five fixed icon slots; setAppIcons and clearIcons fill or empty exactly these.
         */
        private final ImageView[] appIcons;
        private final View contentGroup;
        private final TextView contentText;
        private final TextView contentMessage;
        private final View lightView;

        private Animation downInAnim;
        private Animation topOutAnim;
        private Animation topInAnim;
        private Animation downOutAnim;
        private Animation scanInAnim;

        public SpeedPanel(View view) {
            this.speedView = view.findViewById(R.id.speed_view);
            this.speedText = (TextView) view.findViewById(R.id.text_speed);
            this.appListGroup = (LinearLayout) view.findViewById(R.id.item_speed_app);
            this.appIcons = new ImageView[]{
                    (ImageView) view.findViewById(R.id.image_icon1),
                    (ImageView) view.findViewById(R.id.image_icon2),
                    (ImageView) view.findViewById(R.id.image_icon3),
                    (ImageView) view.findViewById(R.id.image_icon4),
                    (ImageView) view.findViewById(R.id.image_icon5)
                    };
            this.lightView = view.findViewById(R.id.light_view);
            this.contentGroup = view.findViewById(R.id.text_content_group);
            this.contentText = (TextView) view.findViewById(R.id.text_content);
            this.contentMessage = (TextView) view.findViewById(R.id.text_content_mess);
            this.initAnimations();
        }

        /**
         * Animations load only when an activity is attached. The panel is built during
         * onCreateView, when that holds.
         */
        private void initAnimations() {
            Activity activity = getActivity();
            if (activity != null) {
                this.topInAnim = AnimationUtils.loadAnimation(activity, R.anim.push_top_in);
                this.topOutAnim = AnimationUtils.loadAnimation(activity, R.anim.push_top_out);
                // topOutAnim and downOutAnim keep their final frame (fillAfter), so views animated
                // out stay out of sight.
                this.topOutAnim.setFillAfter(true);
                this.scanInAnim = AnimationUtils.loadAnimation(activity, R.anim.scan_top_in);
                this.downInAnim = AnimationUtils.loadAnimation(activity, R.anim.push_down_in);
                this.downOutAnim = AnimationUtils.loadAnimation(activity, R.anim.push_down_out);
                this.downOutAnim.setFillAfter(true);
            }
        }

        /**
         * 显示最新优化列表
         */
        public void showSpeedPanel() {
            // Swaps the text content group for the app icon list, slides the panel in from below
            // and starts the scan light animation.
            this.contentGroup.setVisibility(View.GONE);
            this.appListGroup.setVisibility(View.VISIBLE);
            this.speedView.startAnimation(this.downInAnim);
            this.speedView.setVisibility(View.VISIBLE);
            this.lightView.startAnimation(this.scanInAnim);
            this.lightView.setVisibility(View.VISIBLE);
        }

        /**
         * 隐藏最新优化列表
         */
        public void hideSpeedPanel() {
            // Slides the panel out and stops the scan light; its visibility is left as is, unlike
            // resetPanel.
            this.speedView.startAnimation(this.downOutAnim);
            this.speedView.setVisibility(View.GONE);
            this.lightView.clearAnimation();
        }

        public void setSpeedText(String txt) {
            this.speedText.setText(txt);
        }

        /**
         * 显示最新优化的软件图标
         */
        public void showAppIcons(Drawable[] iconList) {
            this.setAppIcons(iconList);
            this.appListGroup.startAnimation(this.topInAnim);
        }

        /**
         * Fills the slots in order and clears any slot past the array's end. For example, three
         * drawables fill slots 0–2 and clear 3 and 4, and with seven drawables the last two are
         * ignored.
         */
        private void setAppIcons(Drawable[] iconList) {
            int index = 0;
            for (ImageView iconView : this.appIcons) {
                if (index >= iconList.length) {
                    iconView.setImageDrawable(null);
                } else {
                    iconView.setImageDrawable(iconList[index]);
                }
                index++;
            }
        }

        /**
         * Restores the text layout: the light and icon list are hidden and the content group is
         * shown.
         */
        private void resetPanel() {
            this.lightView.clearAnimation();
            this.lightView.setVisibility(View.GONE);
            this.appListGroup.setVisibility(View.GONE);
            this.contentGroup.setVisibility(View.VISIBLE);

        }

        /**
         * Reuses the content group to report that no app was detected, and clears the secondary
         * message.
         */
        public void showEmptyState() {
            this.resetPanel();
            this.contentGroup.startAnimation(this.topInAnim);
            this.contentText.setText("没有检测到可加速省流量的软件");
            this.contentMessage.setText("");
        }

        /**
         * 清除所有的软件图标
         */
        public void clearIcons() {
            for (ImageView iconView : this.appIcons) {
                iconView.setImageDrawable(null);
            }
        }

        public void showIdle() {
            this.resetPanel();
        }

    }

    /**
     * MSG_WIFI_TIP shows the first Wi-Fi dialog, and MSG_STATE_CHECK resets the traffic panel for
     * mobile data; both are queued 2000 ms ahead by the schedule methods.
     */
    private static final class MainHandler extends WeakHandler<MainFragment> {

        public static final int MSG_WIFI_TIP = 0;
        public static final int MSG_STATE_CHECK = 1;

        public MainHandler(MainFragment owner) {
            super(owner);
        }

        @Override
        protected void onMessage(MainFragment owner, Message msg) {
            switch (msg.what) {
            case MSG_WIFI_TIP:
                showWifiTip(owner.getActivity());
                break;
            case MSG_STATE_CHECK:
                // trafficPanel is set in onCreateView, and pending messages are removed in onStop,
                // so it exists when this runs.
                owner.trafficPanel.refreshTraffic();
                break;
            }
        }

        /**
         * Clears the first-Wi-Fi flag only when the dialog is actually shown, so a finishing
         * activity does not use up the one-time tip.
         */
        private static void showWifiTip(Activity activity) {
            if (activity != null && !activity.isFinishing()) {
                AppSettings.getInstance().setFirstStartWifi(false);
                ConfirmDialog dialog = new ConfirmDialog(activity, R.style.AppDialogTheme);
                dialog.setMessageRes(R.string.first_start_vpn_when_wifi, 0);
                dialog.setButtons(R.string.iknow, -1);
                dialog.setListener(new DismissClickListener());
                dialog.show();
                MobclickAgent.onEvent(activity, "dialog_WIFI");
                UserActionManager.INSTANCE.recordValue(28, 16);
            }
        }

    }

    /**
     * 推荐对话框的显示控制
     *
     */
    private final class UsageReminder {
        /**
         * Five days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000.
         */
        private static final long FIVE_DAYS_MS = 5L * 24 * 60 * 60 * 1000;

        private RecommendDialog reminderDialog;

        /**
         * Saves the time of display, so shouldShow returns false from then on.
         */
        public void showIfNeeded() {
            if (shouldShow()) {
                MobclickAgent.onEvent(getActivity(), "dialog_wsds");
                this.reminderDialog = new RecommendDialog(getActivity());
                this.reminderDialog.show();
                long now = System.currentTimeMillis();
                AppSettings.getInstance().setDialogRecommendGamemasterMillis(now);
            }
        }

        public boolean isShowing() {
            return this.reminderDialog != null && this.reminderDialog.isShowing();
        }

        /**
         * Never shown when it was shown before or when AppConfig.appPackageName is installed. The
         * first call records the activation time and shows at once if the recommendation was read
         * or there is traffic today. Otherwise it shows once more than five days have passed since
         * activation; for example, activation on day 0 and a start on day 6 shows it, and a start
         * on day 4 does not.
         */
        private boolean shouldShow() {
            if (AppSettings.getInstance().getDialogRecommendGamemasterMillis() > 0
                    || AppListController.isInstalled(AppConfig.appPackageName)) {
                // 以前显示过，或已安装，都不显示
                return false;
            }
            if (AppSettings.getInstance().getActivateTime() == 0) {
                // 记录首次运行时间
                long now = System.currentTimeMillis();
                AppSettings.getInstance().setActivateTime(now);
                if (AppSettings.getInstance().isRecommendedM3Read() || AppListController.getInstance().getTrafficToday() > 0) {
                    return true;
                }
            }
            return System.currentTimeMillis() - AppSettings.getInstance().getActivateTime() > FIVE_DAYS_MS;

        }

    }

}
