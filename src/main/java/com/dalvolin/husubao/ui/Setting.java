/*
 * Settings screen: initViews inflates the layout and binds all six toggles to one
 * SettingChangeListener, and onResume re-reads each toggle and the image-compression label from
 * the AppSettings singleton. Clicks lead to the exit confirmation, the PicCompress screen,
 * error-log submission through LogSubmitter, or a Debug screen reached by rapid taps. Switching a
 * toggle on, or changing the notice-bar, lock-screen or only-desktop toggles, writes AppSettings
 * at once and reports to MobclickAgent and UserActionManager; switching off boot or game opens a
 * close dialog from UIUtils, and switching off the desktop floating window waits for a confirm
 * dialog.
 */
package com.dalvolin.husubao.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.ErrorLogCollector;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.dialog.ConfirmDialog;
import com.dalvolin.husubao.ui.switches.SwitchClickListener;
import com.dalvolin.husubao.ui.view.Switch;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.husubao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置
 */
@SuppressWarnings("deprecation")
public class Setting extends BaseActivity implements View.OnClickListener {

    private TextView versionText;
    private TextView picCompressText;
    private Switch powerSwitch;
    private Switch noticeBarSwitch;
    private Switch desktopFloatSwitch;
    private Switch onlyDesktopFloatSwitch;
    private Switch lockScreenSwitch;
    private Switch gameFloatSwitch;
    private View desktopGroupView;
    /**
     * Time of the last debug-button tap; starting at 0 makes the first tap always begin a new run.
     */
    private long lastClickTime = 0L;
    private int debugClickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onEvent(this, "activity_setting");
        // initViews must come before showVersion, since it calls setContentView and assigns
        // versionText.
        initViews();
        showVersion();
        setTitleRes(R.string.setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so values changed while another screen, such as PicCompress, was
        // in front are shown.
        refreshSwitches();
        UserActionManager.INSTANCE.recordValue(14, 4);
        picCompressText.setText(getPicCompressLabel());
    }

    private CharSequence getPicCompressLabel() {
        String result;
        // Maps stored levels 0, 1 and 2 to three labels; any other value gets the same label as
        // level 1.
        switch (AppSettings.getInstance().getCompressLevel()) {
            case 0:
                result = "原图";
                break;
            case 1:
                result = "适中";
                break;
            case 2:
                result = "高清";
                break;
            default:
                result = "适中";
                break;
        }
        return result;
    }

    private void refreshSwitches() {
        AppSettings appSettings = AppSettings.getInstance();
        powerSwitch.setCheckStyle(appSettings.isBoot());
        noticeBarSwitch.setCheckStyle(appSettings.isStayNoticeBar());
        desktopFloatSwitch.setCheckStyle(appSettings.isShowFloatWindow());
        onlyDesktopFloatSwitch.setCheckStyle(appSettings.isOnlyDesktopShowFloatWindow());
        lockScreenSwitch.setCheckStyle(appSettings.isLockScreenFlow());
        gameFloatSwitch.setCheckStyle(appSettings.isShowFloatWindowGame());
    }

    private void showVersion() {
        String version = Utils.getVersionName(this);
        // A null version name shows the unknown string resource instead of a "v"-prefixed name.
        if (version != null) {
            versionText.setText("v" + version);
        } else {
            versionText.setText(getString(R.string.unknown));
        }
    }

    private void initViews() {
        // Inflating first is required: every findViewById below, and setDesktopGroupVisible at the
        // end, reads views from this layout.
        setContentView(R.layout.setting);
        desktopGroupView = findViewById(R.id.switch_onlyindesktop_group);
        findViewById(R.id.settting_item_piccompress).setOnClickListener(this);
        versionText = (TextView) findViewById(R.id.version);
        powerSwitch = (Switch) findViewById(R.id.check_powerup);
        picCompressText = (TextView) findViewById(R.id.text_pic_compress);
        noticeBarSwitch = (Switch) findViewById(R.id.check_stay_noticebar);
        desktopFloatSwitch = (Switch) findViewById(R.id.check_desktop_floatwindow);
        onlyDesktopFloatSwitch = (Switch) findViewById(R.id.check_onlyindesktop_floatwindow);
        lockScreenSwitch = (Switch) findViewById(R.id.check_lock_screen_flow);
        gameFloatSwitch = (Switch) findViewById(R.id.check_game_floatwindow);
        findViewById(R.id.button_exit).setOnClickListener(this);
        findViewById(R.id.submit_log).setOnClickListener(this);
        findViewById(R.id.button_debug).setOnClickListener(this);
        SettingChangeListener settingChangeListener = new SettingChangeListener();
        // 开机自启
        powerSwitch.setOnChangedListener(settingChangeListener);
        noticeBarSwitch.setOnChangedListener(settingChangeListener);
        desktopFloatSwitch.setOnChangedListener(settingChangeListener);
        desktopFloatSwitch.setTag(onlyDesktopFloatSwitch);
        onlyDesktopFloatSwitch.setOnChangedListener(settingChangeListener);
        lockScreenSwitch.setOnChangedListener(settingChangeListener);
        gameFloatSwitch.setOnChangedListener(settingChangeListener);
        // The only-desktop group starts visible only if the floating window is stored as on;
        // setDesktopFloatEnabled keeps it in step afterwards.
        setDesktopGroupVisible(AppSettings.getInstance().isShowFloatWindow());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_exit:
                // 退出
                UIUtils.showExitConfirmDialog(this);
                break;
            case R.id.settting_item_piccompress: {
                UIUtils.turnActivity(this, PicCompress.class);
                break;
            }
            case R.id.submit_log: {
                UserActionManager.INSTANCE.recordValue(27, 13);
                // All the work happens in the LogSubmitter constructor, so the instance is not
                // kept.
                new LogSubmitter(Setting.this);
                break;
            }
            case R.id.button_debug:
                // 两秒内连续点击计数，第四次进入debug界面
                if (System.currentTimeMillis() - lastClickTime < 2000) {
                    debugClickCount++;
                } else {
                    debugClickCount = 0;
                }
                lastClickTime = System.currentTimeMillis();
                if (debugClickCount == 3) {
                    UIUtils.showToast(-1, "再按一次进入debug状态");
                } else if (debugClickCount == 4) {
                    debugClickCount = 0;
                    UIUtils.turnActivity(this, Debug.class);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The Boolean is unboxed here, so a null argument would throw; the callers pass primitive
     * booleans.
     */
    private void setDesktopGroupVisible(Boolean open) {
        int visible = open ? View.VISIBLE : View.GONE;
        desktopGroupView.setVisibility(visible);
    }

    /**
     * Checks, builds and starts the upload from its constructor. Without a network it only toasts;
     * if ErrorLogCollector returns null there is nothing to send; on Wi-Fi it uploads at once; on
     * any other network it first asks for confirmation, quoting the size.
     */
    static final class LogSubmitter {
        /**
         * Final and set on every constructor path; null whenever no upload can happen.
         */
        final byte[] logData;
        /**
         * Turns the upload result into a toast: what 0 means success, any other value failure. The
         * no-argument Handler constructor binds it to the Looper of the thread building the
         * submitter, here the UI thread from onClick.
         */
        final Handler handler = new UploadResultHandler();

        public LogSubmitter(Context context) {
            if (!NetManager.getInstance().isNetworkConnected()) {
                logData = null;
                UIUtils.showToast(7, "当前无网络连接，无法上报错误日志");
            } else {
                logData = ErrorLogCollector.buildCompressedLog();
                if (logData == null) {
                    UIUtils.showToast(5, "没有可上报的错误日志");
                } else {
                    if (NetManager.getInstance().isWifi()) {
                        upload();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("上报错误日志");
                        builder.setIcon(R.drawable.app_icon);
                        // Size is bytes divided by 1024 with two decimals, e.g. 3072 bytes gives
                        // "3.00KB".
                        builder.setMessage(String.format("当前是移动网络环境。\n上传会消耗约%.2fKB的流量\n是否继续？", ((float) logData.length / 1024)));
                        builder.setPositiveButton("使用移动网络上传", new UploadConfirmListener());
                        // Null listener: the negative button just closes the dialog and nothing is
                        // uploaded.
                        builder.setNegativeButton("暂不上传", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            }
        }

        private void upload() {
            // The upload runs on its own thread; the toast appears straight away, before any
            // result is known.
            Thread thread = new UploadLogsThread(this, "Debug Info Submitter");
            thread.start();
            UIUtils.showToast(-1, "错误日志已在后台进行上传");
        }

        /**
         * Inner (non-static) so it can call the enclosing submitter's upload; only the positive
         * button triggers it.
         */
        private class UploadConfirmListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        upload();
                        break;
                    default:
                        break;
                }
            }
        }

        private static final class UploadResultHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    UIUtils.showToast(6, "错误日志已成功上传");
                } else {
                    UIUtils.showToast(7, "错误日志未能成功上传");
                }
            }
        }
    }

    /**
     * One instance serves all six toggles and dispatches on view id. currentSwitch holds the
     * toggle changed last, which the confirm and close dialogs use to set it back on.
     */
    final class SettingChangeListener implements Switch.OnSwitchChangeListener {

        private static final String ON = "on", OFF = "off";

        private Switch currentSwitch;

        /**
         * Passed with currentSwitch to the close dialog for the boot and game toggles.
         */
        @Deprecated
        private DialogInterface.OnDismissListener dismissListener = new SettingDismissListener(
                this);
        /**
         * Both are built with this listener and handed to the confirm dialog in showConfirmDialog.
         */
        DialogInterface.OnClickListener clickListener = new SettingClickListener(this);
        DialogInterface.OnCancelListener cancelListener = new SettingCancelListener(this);
        SwitchClickListener switchLogger = new SwitchClickListener();

        public SettingChangeListener() {
            super();
        }

        @Override
        public void onSwitchChanged(Switch view, boolean isOn) {
            // Set before the dispatch so handleSwitch and the dialog callbacks act on the toggle
            // just changed.
            currentSwitch = view;
            switchLogger.setSwitch(view);
            String switchOnOff = isOn ? ON : OFF;
            // -1 means nothing to record at the end; only the notice-bar and lock-screen cases set
            // it, the other cases record through their helpers.
            int uploadKey = -1;
            switch (view.getId()) {
                case R.id.check_powerup:
                    handleSwitch(R.id.check_powerup, isOn,
                            R.string.setting_power_close_mess, "set_power_close",
                            switchOnOff);
                    break;
                case R.id.check_stay_noticebar:
                    uploadKey = isOn ? 5 : 6;
                    AppSettings.getInstance().setStayNoticeBar(isOn);
                    MobclickAgent.onEvent(Setting.this, "switch_notification",
                            switchOnOff);
                    setNoticeBar(isOn);
                    break;
                case R.id.check_lock_screen_flow:
                    uploadKey = isOn ? 11 : 12;
                    MobclickAgent.onEvent(AppContext.getInstance(), "data_notification_screenlocked", isOn ? ON : OFF);
                    AppSettings.getInstance().setLockScreenFlow(isOn);
                    break;
                case R.id.check_desktop_floatwindow:
                    // Turning on applies immediately; turning off saves nothing until the confirm
                    // dialog is answered.
                    if (isOn) {
                        setDesktopFloatEnabled(true);
                    } else {
                        showConfirmDialog(R.id.check_desktop_floatwindow, R.string.setting_desk_floatwindow_mess, switchOnOff);
                    }
                    break;
                case R.id.check_onlyindesktop_floatwindow:
                    setOnlyDesktopFloat(Boolean.valueOf(isOn));
                    break;
                case R.id.check_game_floatwindow:
                    handleSwitch(R.id.check_game_floatwindow, isOn, R.string.setting_game_floatwindow_mess, "set_game_floatwindow", switchOnOff);
                    break;
                default:
                    break;
            }
            if (uploadKey > 0) {
                UserActionManager.INSTANCE.recordValue(26, uploadKey);
            }
        }

        /**
         * 显示一个Dialog用于确认用户的选择
         * <p/>
         * 标记本Dialog的mode为messageId。
         */
        private void showConfirmDialog(int messageId, int messageStrId, String switchOnOff) {
            ConfirmDialog.Builder ab = new ConfirmDialog.Builder(Setting.this);
            ab.setMessage(messageStrId);
            ab.setPositiveButton(R.string.setting_dialog_confirm_mess, clickListener);
            ab.setNegativeButton(R.string.setting_dialog_cancel_mess, clickListener);
            ConfirmDialog confirmDialog = ab.create();
            // The mode stores the toggle id so onConfirmResult and onDismissed know which toggle
            // the answer is for; touching outside cancels, which goes to cancelListener rather
            // than clickListener.
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.setMode(messageId);
            confirmDialog.setOnCancelListener(cancelListener);
            confirmDialog.show();
        }

        private static final int VALUE_CONFIRM_BUTTON = DialogInterface.BUTTON_POSITIVE;

        /**
         * Expects a ConfirmDialog, as the cast shows. The positive button only re-checks the
         * toggle and leaves the saved setting as it was; any other button saves the desktop
         * floating window as off through setDesktopFloatEnabled(false).
         */
        void onConfirmResult(DialogInterface dialog, int which) {

            boolean isPositiveButton = (which == VALUE_CONFIRM_BUTTON);
            int mode = ((ConfirmDialog) dialog).getMode();
            if (isPositiveButton) {
                confirmDesktopSwitch(mode);
            } else {
                revertDesktopSwitch(mode);
            }
        }

        /**
         * For the desktop mode this only re-checks the toggle; the saved setting is not touched.
         */
        void onDismissed(DialogInterface dialog) {
            int mode = ((ConfirmDialog) dialog).getMode();
            switch (mode) {
                case R.id.check_desktop_floatwindow:
                    restoreDesktopSwitch();
                    break;
                default:
                    break;
            }
        }

        private void revertDesktopSwitch(int mode) {
            switch (mode) {
                case R.id.check_desktop_floatwindow:
                    setDesktopFloatEnabled(false);
                    break;
                default:
                    break;
            }
        }

        private void confirmDesktopSwitch(int mode) {
            switch (mode) {
                case R.id.check_desktop_floatwindow:
                    restoreDesktopSwitch();
                    break;
                default:
                    break;
            }
        }

        /**
         * Reports one toggle change to both MobclickAgent (tag plus on/off) and UserActionManager
         * group 26.
         */
        public void logEvent(String tag, String postfix, int uploadKey) {
            MobclickAgent.onEvent(Setting.this, tag, postfix);
            UserActionManager.INSTANCE.recordValue(26, uploadKey);
        }

        /**
         * Saves, reports with key 7 for on or 8 for off, redraws the toggle to match, and shows or
         * hides the only-desktop group. Called with false from the confirm dialog, this is the
         * step that turns the setting off.
         */
        private void setDesktopFloatEnabled(boolean enabled) {
            AppSettings.getInstance().setShowFloatWindow(enabled);
            String onOff = enabled ? ON : OFF;
            int uploadKey = enabled ? 7 : 8;
            logEvent("switch_floating_window", onOff, uploadKey);
            desktopFloatSwitch.setCheckStyle(enabled);
            setDesktopGroupVisible(enabled);
        }

        private void setOnlyDesktopFloat(Boolean enabled) {
            AppSettings.getInstance().setOnlyDesktopShowFloatWindow(enabled);
            // Unboxes enabled; keys 9 and 10 mark on and off.
            int uploadKey = enabled ? 9 : 10;
            logEvent("switch_floating_window_desktop", enabled ? ON : OFF, uploadKey);
        }

        private void restoreDesktopSwitch() {
            // Null until the first toggle change; otherwise the last changed toggle is drawn as
            // on.
            if (currentSwitch != null) {
                currentSwitch.setCheckStyle(true);
            }
        }

        /**
         * Switching on saves the setting for the given id and reports to MobclickAgent and
         * UserActionManager (key 1 for boot, 16 for game). Switching off saves nothing here; it
         * opens the close dialog with the closing event tag and currentSwitch.
         */
        private void handleSwitch(int id, boolean isOn, int messageId, String eventTagClose, String switchOnOff) {
            int uploadKey = -1;
            if (isOn) {
                String eventTagOpen = null;
                switch (id) {
                    case R.id.check_powerup:
                        uploadKey = 1;
                        eventTagOpen = "switch_autostart";
                        AppSettings.getInstance().setBoot(true);
                        break;
                    case R.id.check_desktop_floatwindow:
                        uploadKey = 9;
                        eventTagOpen = "switch_floating_window";
                        AppSettings.getInstance().setShowFloatWindow(true);
                        break;
                    case R.id.check_game_floatwindow:
                        uploadKey = 16;
                        eventTagOpen = "switch_floating_window_game";
                        AppSettings.getInstance().setShowFloatWindowGame(true);
                        break;
                    default:
                        break;
                }
                // An id with no case leaves the tag null and the key -1, so nothing is reported.
                if (eventTagOpen != null) {
                    MobclickAgent.onEvent(Setting.this, eventTagOpen,
                            switchOnOff);
                }
                if (uploadKey != -1) {
                    UserActionManager.INSTANCE.recordValue(26, uploadKey);
                }
            } else {// 关闭开关
                UIUtils.showSwitchCloseDliaog(messageId, Setting.this,
                        dismissListener, eventTagClose, currentSwitch);
            }
        }

        /**
         * On refreshes the notice; off resets it and, when ultra mode is on, also turns ultra mode
         * off and shows a dialog about it. Off with ultra mode already off shows no dialog.
         */
        private void setNoticeBar(boolean checked) {
            if (checked) {
                FlowNoticeManager.INSTANCE.refreshState();
            } else {
                FlowNoticeManager.INSTANCE.reset();
                if (AppSettings.getInstance().isUltraMode()) {
                    AppSettings.getInstance().setUltraMode(false);
                    UIUtils.showStayNoticeCloseDialog(Setting.this);
                }
            }
        }
    }
}
