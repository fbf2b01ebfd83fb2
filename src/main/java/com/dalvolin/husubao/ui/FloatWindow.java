/*
 * Runs a floating control panel as an Activity that combines network repair, Wi-Fi and mobile-data
 * toggles, a VPN switch, latency and service-timer readouts, and a network-state line. Observers
 * attach and detach in matched lifecycle pairs: EventBus and the signal listener in
 * onCreate/onDestroy, the timer and state observers in onStart/onStop, and the delay observer and
 * mobile-switch polling thread in onResume/onPause. Background work reaches the UI through two
 * handlers. WindowHandler receives the polling thread's change notices and the delayed repair
 * results. SwitchHandler checks each Wi-Fi or mobile toggle two seconds after it is made.
 */
package com.dalvolin.husubao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.OnOffState;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.SuperModeManager;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.repair.AirplaneMode;
import com.dalvolin.husubao.repair.NetworkRepair;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.service.ServiceTimer;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.helper.VpnStarter;
import com.dalvolin.husubao.ui.netrepair.SignalQualityDialog;
import com.dalvolin.husubao.ui.view.FloatWindowController;
import com.dalvolin.husubao.ui.view.FloatWindowManager;
import com.dalvolin.husubao.ui.view.FloatwindowVpnSwitchView;
import com.dalvolin.husubao.ui.view.TextBindObserver;
import com.dalvolin.husubao.ui.view.TextLatencyDisplay;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.ApplicationState;
import com.dalvolin.husubao.utils.PhoneSignalUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements OnClickListener for the header icons and Observer for EventBus events and latency
 * results, and uses the startVpn method inherited from Activity_VpnStarter through VpnSwitchPanel.
 */
public final class FloatWindow extends Activity_VpnStarter implements OnClickListener, Observer {

    /**
     * The what codes handled by WindowHandler. SwitchHandler uses 0 and 1 on its own handler, so
     * the two sets never share a queue.
     */
    private static final int STATE_CHECK_WHAT = 3;
    private static final int DELAY_UPDATE_WHAT = 4;

    /**
     * Written by SignalListener and read when the repair result is the "network is good" text. It
     * is static, so its value outlives this instance, and it stays 0 until the first signal
     * callback.
     */
    private static int signalStrength;
    private ImageView settingButton;
    private ImageView exitButton;
    private TextBindObserver serviceTimerView;
    private TextLatencyDisplay delayView;
    private RepairPanel repairPanel;
    private SwitchPanel switchPanel;
    VpnSwitchPanel vpnSwitchPanel;
    private ImageView labelButton;
    /**
     * Created at field initialisation, before onCreate, so the panels and the polling thread can
     * post to it from the start.
     */
    private final Handler handler = new WindowHandler(this);
    private TextView delayDescView;
    private NetStateObserver netStateObserver;
    private TelephonyManager telephonyManager;
    private SignalListener signalListener;
    /**
     * Null whenever no polling thread is running. onResume creates it and onPause stops it and
     * clears it again.
     */
    private MobileSwitchChecker stateChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.floatwindow);
        // Runs before registerEvents, so every panel that handleEvent touches exists before the
        // first EventBus notification can arrive.
        initViews();
        registerEvents();
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        this.signalListener = new SignalListener();
        // Signal strength is tracked for the whole life of the Activity. onDestroy switches it off
        // with LISTEN_NONE.
        this.telephonyManager.listen(this.signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void registerEvents() {
        EventBus.addObserver(this);
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        this.delayDescView = findViewById(R.id.text_delay_desc);
        View delayGroup = findViewById(R.id.delay_group);
        this.delayView = new TextLatencyDisplay(delayGroup);
        this.delayView.setCallback(new FloatWindowListener(this));
        // delayDescView and delayView must already be assigned here, because updateDelayView
        // writes to both.
        updateDelayView(false);
        TextView serviceTimerView = (TextView) findViewById(R.id.service_timer_value);

        this.serviceTimerView = new TextBindObserver(serviceTimerView);

        this.labelButton = (ImageView) findViewById(R.id.image_label);
        this.labelButton.setOnClickListener(this);

        this.settingButton = (ImageView) findViewById(R.id.image_setting);
        this.settingButton.setOnClickListener(this);

        this.exitButton = (ImageView) findViewById(R.id.image_exit);
        this.exitButton.setOnClickListener(this);

        this.repairPanel = new RepairPanel(this);

        this.switchPanel = new SwitchPanel(this);

        this.vpnSwitchPanel = new VpnSwitchPanel(this);
        // Makes the close button and switch match whether the service is already running when the
        // window opens.
        this.vpnSwitchPanel.refreshCloseButton();

        // The panels must be built before the intent handlers run, because those handlers call
        // into repairPanel and vpnSwitchPanel.
        handleRepairIntent(getIntent());
        handleVpnIntent(getIntent());

        TextView stateDescView = (TextView) findViewById(R.id.text_state_desc);
        // The observer is only built here. onStart attaches it and refreshes it.
        this.netStateObserver = new NetStateObserver(stateDescView);
    }

    /**
     * The "repair" extra starts an automatic repair. The null check on repairTask means that a
     * second intent arriving through onNewIntent while a repair runs does not start another one.
     */
    private void handleRepairIntent(Intent intent) {
        boolean repair = intent.getBooleanExtra("repair", false);
        if (repair && this.repairPanel.repairTask == null) {
            this.repairPanel.startRepair(NetworkRepair.RepairMode.Auto);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleRepairIntent(intent);
        handleVpnIntent(intent);
    }

    @Override
    public void onClick(View v) {
        // While a repair is running, all header clicks are ignored.
        if (!this.repairPanel.repairing) {
            int id = v.getId();
            switch (id) {
                case R.id.floatwindow_group:
                    // Clears repairShown before finishing, in the same way as the exit button.
                    FloatWindowController.INSTANCE.repairShown = false;
                    finish();
                    break;
                case R.id.image_label:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.image_exit:
                    finish();
                    // The exit path also logs an analytics event and records user action value 1
                    // under category 34.
                    MobclickAgent.onEvent(this, "floating_window_close");
                    UserActionManager.INSTANCE.recordValue(34, 1);
                    FloatWindowController.INSTANCE.repairShown = false;
                    break;
                case R.id.image_setting:
                    UIUtils.turnActivity(this, Setting.class);
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // repairShown stays true between onStart and onStop. Finishing through the buttons clears
        // it early.
        FloatWindowController.INSTANCE.repairShown = true;
        ServiceTimer.INSTANCE.addObserver(this.serviceTimerView);
        // Refreshes right after attaching, so the view shows current values without waiting for
        // the next notification. The same applies to the state description below.
        this.serviceTimerView.refresh();
        ApplicationState.instance.addObserver(this.netStateObserver);
        this.netStateObserver.refreshDesc();
    }

    private void handleVpnIntent(Intent intent) {
        // The "openVpn" extra asks for a VPN start. true means a start event with its own
        // analytics code is built.
        if (intent.getBooleanExtra("openVpn", false)) {
            this.vpnSwitchPanel.startVpn(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FloatWindowController.INSTANCE.requestShow();
        // The null check keeps at most one polling thread alive across repeated onResume calls.
        if (this.stateChecker == null) {
            this.stateChecker = new MobileSwitchChecker(this);
            this.stateChecker.start();
        }
        DelayTestManager.INSTANCE.addObserver(this);
        // The system-wide floating widget is hidden while this full window is showing.
        FloatWindowManager.hide();
    }

    /**
     * Polls the mobile data switch and tells the window when its state changes.
     */
    private static class MobileSwitchChecker extends Thread {

        /**
         * A weak reference, so the polling thread does not keep a finished Activity in memory.
         */
        private final WeakReference<FloatWindow> windowRef;
        /**
         * Volatile because clearRef sets it on the main thread while run reads it on the polling
         * thread.
         */
        private volatile boolean stopped;

        public MobileSwitchChecker(FloatWindow window) {
            super("Mobile Switch State Checker");
            this.windowRef = new WeakReference<>(window);
        }

        public void clearRef() {
            this.stopped = true;
        }

        @Override
        public void run() {
            AppContext context = AppContext.getInstance();
            boolean isOn;
            // The first reading is a baseline. Only later changes against it produce a message.
            boolean lastState = OnOffState.On == NetManager.getMobileDataSwitch(context);
            while (!this.stopped) {
                // Sampled before the two-second sleep and compared after it, so a change is
                // reported up to one interval late. After an interrupt from onPause, the stopped
                // check below ends the loop.
                isOn = (OnOffState.On == NetManager.getMobileDataSwitch(context));
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.stopped) {
                    break;
                }
                // Example: lastState false, new sample true. lastState becomes true and
                // STATE_CHECK_WHAT is posted once. Later true samples post nothing until the
                // switch flips back.
                if (lastState != isOn) {
                    lastState = isOn;
                    FloatWindow window = this.windowRef.get();
                    // The loop ends if the Activity has been collected, because there is no longer
                    // anyone to notify.
                    if (window == null) {
                        break;
                    }
                    Handler handler = window.handler;
                    if (handler == null) {
                        break;
                    }
                    handler.sendEmptyMessage(STATE_CHECK_WHAT);
                }
            }
        }
    }

    /**
     * Shows the last stored latency result. isReset is passed straight through to the display.
     */
    private void updateDelayView(boolean isReset) {
        updateDelayTitle();
        DelayTestManager.TestResult result = DelayTestManager.INSTANCE.getLastResult();
        this.delayView.showLatency(result, isReset);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, the last result is shown first and the display is then
        // reset.
        updateDelayView(false);
        this.delayView.reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Latency results are observed only while resumed, matching the addObserver call in
        // onResume.
        DelayTestManager.INSTANCE.deleteObserver(this);
        if (this.stateChecker != null) {
            // The sequence stops the thread: set the flag, interrupt to wake the sleep, then join.
            // join blocks the main thread until run returns. Clearing the field lets the next
            // onResume start a fresh thread.
            this.stateChecker.clearRef();
            this.stateChecker.interrupt();
            try {
                this.stateChecker.join();
            } catch (InterruptedException ignored) {
            }
            this.stateChecker = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes onStart: repairShown is cleared and both observers are detached.
        FloatWindowController.INSTANCE.repairShown = false;
        ServiceTimer.INSTANCE.deleteObserver(this.serviceTimerView);
        ApplicationState.instance.deleteObserver(this.netStateObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, so a delayed repair result or switch-state notice never reaches
        // a destroyed Activity.
        this.handler.removeCallbacksAndMessages(null);
        EventBus.removeObserver(this);
        this.telephonyManager.listen(this.signalListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (EventBus.isBus(observable)) {
            handleEvent((EventBus.EventType) data);
        } else if (observable instanceof DelayTestManager) {
            updateDelayTitle();
            DelayTestManager.TestResult result = (DelayTestManager.TestResult) data;
            this.delayView.showLatency(result);
            vpnSwitchPanel.updateAccelProgress();
        }
    }

    private void updateDelayTitle() {
        String delayTypeTitle = NetManager.getDelayTypeTitle();

        // A full-width colon is appended. For example, a title "X" is shown as "X：".
        this.delayDescView.setText(String.format("%s：", delayTypeTitle));

    }

    /**
     * NetChange and AirplaneModeChanged refresh both switches, because airplane mode affects how
     * mobile data is shown. WifiStateChanged refreshes only Wi-Fi. Other event types are ignored.
     */
    private void handleEvent(EventBus.EventType event) {
        switch (event) {
            case VpnConnected:
                this.vpnSwitchPanel.showCloseAndRefresh();
                break;
            case VpnDisconnected:
                this.vpnSwitchPanel.hideCloseButton();
                break;
            case NetChange:
                this.switchPanel.refreshState();
                break;
            case AirplaneModeChanged:
                this.switchPanel.refreshState();
                break;
            case WifiStateChanged:
                this.switchPanel.updateWifiState();
                break;
        }
    }

    /**
     * Shows the application's network-state description and hides the TextView when the text is
     * empty.
     */
    private static final class NetStateObserver implements Observer {

        private final TextView textView;
        private String lastDesc = null;

        private NetStateObserver(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void update(Observable observable, Object data) {
            if (observable == ApplicationState.instance) {
                refreshDesc();
            }
        }

        public void refreshDesc() {
            String currDesc = ApplicationState.instance.getNetStateDesc();
            // lastDesc starts null, so the first call always writes the view. After that, the view
            // is touched only when the text changes.
            if (!currDesc.equals(this.lastDesc)) {
                if (TextUtils.isEmpty(currDesc)) {
                    this.textView.setVisibility(View.GONE);
                } else {
                    this.textView.setVisibility(View.VISIBLE);
                    this.textView.setText(currDesc);
                }
                this.lastDesc = currDesc;
            }
        }
    }

    /**
     * Gives the switch and repair panels one pair of colours: color_wsds_13 for active and
     * color_wsds_4 for inactive.
     */
    private abstract static class TextColorBase {

        protected void applyTextColor(TextView textView, boolean enable) {
            Resources resources = AppContext.getInstance().getResources();
            int color;
            if (enable) {
                color = resources.getColor(R.color.color_wsds_13);
            } else {
                color = resources.getColor(R.color.color_wsds_4);
            }
            textView.setTextColor(color);
        }
    }

    /**
     * Handles the Wi-Fi and mobile-data toggles. A click disables the view, plays an opening
     * animation, applies the change and posts the target state for a check two seconds later.
     * SwitchHandler then records whether the change took effect and redraws the view.
     */
    private static final class SwitchPanel extends TextColorBase implements OnClickListener {

        private final TextView wifiView;
        private final TextView mobileView;
        private final FloatWindow window;
        private final Handler switchHandler;

        public SwitchPanel(FloatWindow window) {
            this.window = window;
            this.wifiView = window.findViewById(R.id.text_wifi);
            this.wifiView.setOnClickListener(this);
            this.mobileView = window.findViewById(R.id.text_moblie);
            this.mobileView.setOnClickListener(this);
            this.switchHandler = new SwitchHandler(this);
            refreshState();
        }

        private void refreshState() {
            updateWifiState();
            updateMobileState();
        }

        private void updateMobileState() {
            boolean isMobileOn = (NetManager.getMobileDataSwitch(this.window)) == OnOffState.On;

            // Mobile data shows as on only when its switch is on and airplane mode is not on.
            if (isMobileOn && (AirplaneMode.getState(this.window) != OnOffState.On)) {
                showMobileOn();
            } else {
                showMobileOff();
            }
            // Re-enables the view that onClick disabled while waiting for the switch result.
            this.mobileView.setEnabled(true);
        }

        private void updateWifiState() {
            // Index 1 is the top compound drawable. While the toggle animation runs, a
            // WifiStateChanged event leaves the view alone. handleWifiResult stops the animation
            // first, so its own refresh goes through.
            Drawable drawable = this.wifiView.getCompoundDrawables()[1];
            if (drawable != null && drawable instanceof AnimationDrawable && (((AnimationDrawable) drawable).isRunning())) {
                return;
            }
            if (NetManager.getWiFiDataSwitch(AppContext.getInstance())) {
                showWifiOn();
            } else {
                showWifiOff();
            }
            this.wifiView.setEnabled(true);
        }

        @Override
        public void onClick(View view) {
            if (!this.window.repairPanel.repairing) {
                // The view stays disabled until the result handler calls updateWifiState or
                // updateMobileState, which blocks a second toggle during the wait.
                view.setEnabled(false);
                switch (view.getId()) {
                    case R.id.text_wifi:
                        toggleWifi();
                        break;
                    case R.id.text_moblie:
                        toggleMobile();
                        break;
                }
            }
        }

        private void toggleMobile() {
            // The target is the inverse of the current switch state. For example, current On gives
            // mobileOn = false.
            boolean mobileOn = !(NetManager.getMobileDataSwitch(this.window) == OnOffState.On);
            NetManager.setMobileDataSwitch(this.mobileView.getContext(), mobileOn);
            MobclickAgent.onEvent(this.window, "switch_data", switchLabel(mobileOn));
            playSwitchAnimation(this.mobileView, R.drawable.animation_mobileswitch_opening);
            sendSwitchMessage(1, mobileOn);
        }


        private String switchLabel(boolean on) {
            return on ? "on" : "off";
        }

        /**
         * obj carries the intended state. what 0 means Wi-Fi and 1 means mobile, as dispatched by
         * SwitchHandler.onMessage.
         */
        private void sendSwitchMessage(int what, boolean isOn) {
            Message message = new Message();
            message.obj = Boolean.valueOf(isOn);
            message.what = what;
            this.switchHandler.sendMessageDelayed(message, 2000L);
        }

        private void toggleWifi() {
            boolean wifiOn = !NetManager.getWiFiDataSwitch(AppContext.getInstance());
            MobclickAgent.onEvent(this.window, "switch_WIFI", switchLabel(wifiOn));
            playSwitchAnimation(this.wifiView, R.drawable.animation_wifiswitch_opening);
            NetManager.switchWifiConnection(AppContext.getInstance(), wifiOn);
            sendSwitchMessage(0, wifiOn);
        }

        private void playSwitchAnimation(TextView textView, int animationId) {
            // Puts the animation resource in the top slot, then starts the drawable that was
            // loaded from it.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, animationId, 0, 0);
            Drawable animationDrawable = textView.getCompoundDrawables()[1];
            if (animationDrawable != null) {
                AnimationDrawable drawable = (AnimationDrawable) animationDrawable;
                drawable.start();
            }
        }

        private void showMobileOn() {
            applyTextColor(this.mobileView, true);
            this.mobileView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.popwin_mobile_on, 0, 0);
        }

        private void showMobileOff() {
            applyTextColor(this.mobileView, false);
            this.mobileView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.popwin_mobile_off, 0, 0);
        }

        private void showWifiOn() {
            applyTextColor(this.wifiView, true);
            this.wifiView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.popwin_wifi_on, 0, 0);
        }

        private void showWifiOff() {
            applyTextColor(this.wifiView, false);
            this.wifiView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.popwin_wifi_off, 0, 0);
        }

        /**
         * Completes each toggle after its two-second delay by comparing the requested state with
         * the actual one.
         */
        private static class SwitchHandler extends WeakHandler<SwitchPanel> {

            public SwitchHandler(SwitchPanel panel) {
                super(panel);
            }

            @Override
            public void onMessage(SwitchPanel panel, Message message) {
                switch (message.what) {
                    case 0:
                        handleWifiResult(message, panel);
                        break;
                    case 1:
                        handleMobileResult(message, panel);
                        break;
                }
            }

            private void handleMobileResult(Message message, SwitchPanel panel) {
                // will is the requested state and do_ is the state read two seconds later. The
                // toggle counts as a success when they match. Example: mobile toggled on and
                // reading On gives recordEvent(34, 4, "成功"), meaning success. Reading Off gives
                // "失败", meaning failure.
                boolean will = (Boolean) message.obj;
                boolean do_ = (NetManager.getMobileDataSwitch(AppContext.getInstance()) == OnOffState.On);

                reportSwitchResult(will ? 4 : 5, will == do_);
                if (panel != null) {
                    stopAnimation(panel.mobileView.getCompoundDrawables()[1]);
                    panel.updateMobileState();
                }
            }

            private void stopAnimation(Drawable drawable) {
                // The instanceof check makes this do nothing if the top drawable was already
                // replaced by a static icon.
                if (drawable != null && drawable instanceof AnimationDrawable) {
                    AnimationDrawable anim = (AnimationDrawable) drawable;
                    anim.stop();
                }
            }

            private void reportSwitchResult(int what, boolean isSuccess) {
                String str = (isSuccess ? "成功" : "失败");
                UserActionManager.INSTANCE.recordEvent(34, what, str);
            }

            private void handleWifiResult(Message message, SwitchPanel panel) {
                boolean will = (Boolean) message.obj;
                boolean do_ = NetManager.getWiFiDataSwitch(AppContext.getInstance());

                // Wi-Fi uses codes 2 for on and 3 for off, matching the mobile codes 4 and 5.
                reportSwitchResult(will ? 2 : 3, will == do_);
                if (panel != null) {
                    stopAnimation(panel.wifiView.getCompoundDrawables()[1]);
                    panel.updateWifiState();
                }
            }
        }
    }

    /**
     * Runs a NetworkRepair task and shows its progress through the RepairCallback methods. The
     * final result travels through WindowHandler to handleRepairResult, which ends in a dialog or
     * a reset.
     */
    public static class RepairPanel extends TextColorBase implements OnClickListener, NetworkRepair.RepairCallback {

        private TextView repairButton;
        private TextView cancelButton;
        private TextView proText;
        /**
         * Public because FloatWindow and SwitchPanel read it to block their clicks. It is true
         * from startRepair until resetRepair.
         */
        public boolean repairing = false;
        /**
         * Null when no task is current. cancelRepair and resetRepair both clear it, and showResult
         * compares against it to ignore stale tasks.
         */
        private NetworkRepair repairTask;
        private final Animation pushDownAnim;
        private View repairGroup;
        private final FloatWindow window;
        private ImageView iconView;
        private ImageView ringView;
        private View progressGroup;
        private final Animation rotateAnim;
        private final ScaleAnimation pulseAnim;

        public RepairPanel(FloatWindow window) {
            this.window = window;
            bindViews(window);
            this.pushDownAnim = AnimationUtils.loadAnimation(window, R.anim.push_down_in);
            this.rotateAnim = AnimationUtils.loadAnimation(window, R.anim.floatwindow_rotate);

            // Scales the progress group from 1 to 1.1 around its centre over 100 ms, to mark
            // completion.
            this.pulseAnim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f
                    , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            this.pulseAnim.setFillBefore(true);
            this.pulseAnim.setRepeatMode(Animation.REVERSE);
            this.pulseAnim.setDuration(100);
        }

        private void bindViews(Activity parent) {
            this.repairGroup = parent.findViewById(R.id.repair_group);
            this.cancelButton = (TextView) parent.findViewById(R.id.text_repair_cancel);
            this.repairButton = (TextView) parent.findViewById(R.id.text_repair);
            this.repairButton.setOnClickListener(this);
            this.cancelButton.setOnClickListener(this);
            this.proText = (TextView) parent.findViewById(R.id.text_pro);
            this.iconView = (ImageView) parent.findViewById(R.id.image_icon);
            this.ringView = (ImageView) parent.findViewById(R.id.image_ring);
            this.progressGroup = parent.findViewById(R.id.progress_group);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.text_repair:
                    // Ignored while a task is current, so only one repair runs at a time.
                    if (this.repairTask == null) {
                        startRepair(NetworkRepair.RepairMode.Manual_FromFloatWindow);
                    }
                    break;
                case R.id.text_repair_cancel:
                    // With no task left, cancel only tidies the UI. Otherwise it stops the running
                    // task first.
                    if (this.repairTask == null) {
                        resetRepair();
                    } else {
                        cancelRepair();
                    }
                    break;
                default:
                    break;
            }
        }

        private void showRepairing() {
            this.ringView.setImageResource(R.drawable.repair_ring_refresh);
            this.ringView.startAnimation(this.rotateAnim);
            this.iconView.setImageResource(R.drawable.repair_ring_icon01);
            this.repairButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.popwin_repair_on, 0, 0);
            applyTextColor(this.repairButton, true);
        }

        private void hideRepairing() {
            this.repairButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.popwin_repair_off, 0, 0);
            applyTextColor(this.repairButton, false);
            this.repairGroup.setVisibility(View.GONE);
        }

        private void startRepair(NetworkRepair.RepairMode mode) {
            // Set first, so other clicks are blocked before the task starts calling back.
            this.repairing = true;
            AppContext context = AppContext.getInstance();
            this.repairTask = new NetworkRepair(context, this, mode);
            this.repairGroup.setVisibility(View.VISIBLE);
            this.repairGroup.startAnimation(this.pushDownAnim);
            // The button text means "cancel" and the status text means "repair preparing".
            this.cancelButton.setText("取消");
            this.proText.setText("修复功能准备中");
            this.repairTask.start();
            // The analytics label is "floating_" followed by the current network state.
            String str = String.format("%s_%s", "floating", NetManager.getCurrentState());
            MobclickAgent.onEvent(context, "click_network_recover", str);
            showRepairing();
        }

        private void cancelRepair() {
            this.repairTask.stop();
            this.repairTask = null;
            resetRepair();
        }

        private void resetRepair() {
            // Removes a pending result message, so a repair that was cancelled during its 800 ms
            // delay never opens a dialog afterwards.
            this.window.handler.removeMessages(DELAY_UPDATE_WHAT);
            this.repairing = false;
            this.repairTask = null;
            hideRepairing();
        }

        @Override
        public void showMessage(NetworkRepair repair, CharSequence message) {
            this.proText.setText(StringUtils.replaceIfNull(message));
        }

        @Override
        public void showChoices(NetworkRepair repair, CharSequence message, CharSequence choiceA, CharSequence choiceB) {
            // No dialog is shown once the Activity is finishing.
            if (!this.window.isFinishing()) {
                UIUtils.showNetRepairDialog(window, repair, message, choiceA, choiceB);
            }
        }

        @Override
        public void showResult(NetworkRepair repair, CharSequence message, boolean isFinished) {
            // Results from a task that is no longer current are ignored. The result text is posted
            // 800 ms later, so the finished ring and pulse show first.
            if (repair == this.repairTask) {
                this.ringView.clearAnimation();
                this.ringView.setImageResource(R.drawable.repair_ring_over);
                this.iconView.setImageResource(R.drawable.repair_ring_icon02);
                this.progressGroup.startAnimation(this.pulseAnim);
                Message msg = this.window.handler.obtainMessage(DELAY_UPDATE_WHAT, message);
                this.window.handler.sendMessageDelayed(msg, 800);
            }
        }

        /**
         * An empty message resets at once. A non-empty message opens a dialog, and dismissing that
         * dialog resets. A finishing Activity always resets.
         */
        private void handleRepairResult(String msg) {
            if (!this.window.isFinishing()) {
                if (TextUtils.isEmpty(msg)) {
                    resetRepair();
                } else {
                    this.showRepairDialog(msg);
                }
            } else {
                resetRepair();
            }
        }

        private void showRepairDialog(String msg) {
            if (!this.window.isFinishing()) {
                // An exact match on the "current network condition is good" text opens the
                // signal-quality dialog with the stored signal strength. Any other message opens
                // the generic dialog.
                if (msg.equals("当前网络状况良好。")) {
                    SignalQualityDialog signalQualityDialog = new SignalQualityDialog(this.window);
                    signalQualityDialog.setSignalStrength(FloatWindow.signalStrength);
                    signalQualityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    DialogCancelListener listener = new DialogCancelListener(signalQualityDialog);
                    signalQualityDialog.setOnCancelListener(listener);
                    signalQualityDialog.show();
                } else {
                    Dialog dialog = new Dialog(this.window, R.style.AppDialogTheme);
                    dialog.setContentView(R.layout.repair_dialog);
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    // The width is 80% of the screen. Example: 1080 px wide gives 864.
                    params.width = (int) (this.window.getResources().getDisplayMetrics().widthPixels * 0.8);
                    TextView mess = (TextView) dialog.findViewById(R.id.text_mess);
                    mess.setText(msg);
                    DialogCancelListener listener = new DialogCancelListener(dialog);
                    dialog.findViewById(R.id.button).setOnClickListener(listener);
                    dialog.setOnCancelListener(listener);
                    dialog.show();
                }
            }
        }

        /**
         * Both the dialog button and a cancel end the repair. The button calls cancel, which fires
         * onCancel, so each path reaches resetRepair through onCancel.
         */
        private class DialogCancelListener implements OnCancelListener, OnClickListener {

            private Dialog dialog;

            public DialogCancelListener(Dialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                this.dialog.cancel();
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                RepairPanel.this.resetRepair();
            }
        }
    }

    /**
     * Keeps the VPN switch view and close button in line with whether the service is running, and
     * starts or stops the service.
     */
    final static class VpnSwitchPanel implements OnClickListener {

        final FloatWindow window;
        private final View closeView;
        private final FloatwindowVpnSwitchView vpnSwitchView;

        private VpnSwitchPanel(FloatWindow window) {
            this.window = window;
            this.closeView = window.findViewById(R.id.image_close);
            this.closeView.setOnClickListener(this);
            this.vpnSwitchView = window.findViewById(R.id.vpnswitch);
            this.vpnSwitchView.setClickSwitchViewListener(new FloatwindowDetailSwitchListener(this));
            this.vpnSwitchView.setCompletedListener(new FloatwindowTapListener(this));
        }

        final void showCloseButton() {
            this.closeView.setVisibility(View.VISIBLE);
        }

        /**
         * true builds a start event with code 4. false records a manual start under category 34
         * instead. If window.startVpn returns false, the event is reported with code 5.
         */
        final void startVpn(boolean isOn) {
            SuperModeManager.UltraModeEvent event = null;
            if (isOn) {
                event = SuperModeManager.UltraModeEvent.newStartEvent();
                event.appendCode(4);
            } else {
                UserActionManager.INSTANCE.recordValue(34, 6);
                MobclickAgent.onEvent(this.window, "click_vpnstart_serviceoff", "floating");
            }
            if (!this.window.startVpn(new VpnStartTask(event))) {
                if (event != null) {
                    event.report(this.window, 5);
                }
            }
        }

        final void updateAccelProgress() {
            // Updates the percentage only while the switch is not yet drawn as on and the service
            // is running.
            if (!this.vpnSwitchView.isOn() && HuDalvoLinService.isRunning()) {
                DelayTestManager.TestResult result = DelayTestManager.INSTANCE.getLastResult();
                this.vpnSwitchView.setAccelPerenct(result.effect);
            }
        }

        private void stopServiceManually() {
            UserActionManager.INSTANCE.recordValue(34, 7);
            // Switches the service to manual mode before turning the view off.
            HuDalvoLinService.setMode(HuDalvoLinService.VpnMode.Manual);
            this.vpnSwitchView.turnOff();
        }

        private void showCloseAndRefresh() {
            this.closeView.setVisibility(View.VISIBLE);
            // The guard avoids re-running the "on" display when the view already shows on.
            // hideCloseButton guards the "off" display the same way.
            if (!this.vpnSwitchView.isOn()) {
                updateAccelProgress();
                this.vpnSwitchView.showOn();
            }
        }

        private void hideCloseButton() {
            this.closeView.setVisibility(View.GONE);
            if (!this.vpnSwitchView.isOff()) {
                this.vpnSwitchView.showOff();
            }
        }

        final void refreshCloseButton() {
            if (HuDalvoLinService.isRunning()) {
                showCloseAndRefresh();
            } else {
                hideCloseButton();
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_close:
                    // A tap on close stops the service only when it is running.
                    if (HuDalvoLinService.isRunning()) {
                        stopServiceManually();
                    }
                    break;
            }
        }

        private class VpnStartTask extends VpnStarter {

            /**
             * Null when no start event was built. clearRef then skips the report and the
             * SuperModeManager start.
             */
            private final SuperModeManager.UltraModeEvent vpnRequest;

            public VpnStartTask(SuperModeManager.UltraModeEvent request) {
                super(false);
                this.vpnRequest = request;
            }

            /**
             * Runs after VpnStarter has tried the start. The switch view changes only if the
             * service now runs, and SuperModeManager starts only when an event was given.
             */
            @Override
            protected void clearRef() {
                if (HuDalvoLinService.isRunning()) {
                    VpnSwitchPanel.this.updateAccelProgress();
                    VpnSwitchPanel.this.vpnSwitchView.turnOn();
                    if (this.vpnRequest != null) {
                        // Code 7 marks a successful start, in contrast to code 5 reported when
                        // startVpn returns false.
                        this.vpnRequest.report(VpnSwitchPanel.this.window, 7);
                        SuperModeManager.INSTANCE.start();
                    }
                }
            }
        }
    }

    /**
     * Routes STATE_CHECK_WHAT to the mobile-switch refresh and DELAY_UPDATE_WHAT to the
     * repair-result step, whose obj is the result text.
     */
    private static final class WindowHandler extends WeakHandler<FloatWindow> {
        public WindowHandler(FloatWindow parent) {
            super(parent);
        }

        @Override
        protected void onMessage(FloatWindow window, Message msg) {
            switch (msg.what) {
                case STATE_CHECK_WHAT:
                    window.switchPanel.updateMobileState();
                    break;
                case DELAY_UPDATE_WHAT:
                    window.repairPanel.handleRepairResult((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Stores each new signal reading, converted by PhoneSignalUtils with this Activity as context,
     * in the static field read by the signal-quality dialog.
     */
    private final class SignalListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            FloatWindow.signalStrength = PhoneSignalUtils.getSignal(FloatWindow.this, signalStrength, -75);
        }
    }

}
