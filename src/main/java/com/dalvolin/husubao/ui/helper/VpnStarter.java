/*
 * Runs the checks and consent steps needed before the VPN service is started from an activity.
 * start4 stores the activity and refuses the attempt when a Wi-Fi hotspot is on, network rights
 * are disabled or a WAP access point is in use; otherwise it calls requestPermission. That call
 * either starts the service at once, shows a help dialog whose dismissal launches the system
 * consent screen, or launches that screen directly. The screen's result must be passed back
 * through handleImpowerResult, and every path reports its steps through a StepRecorder.
 */
package com.dalvolin.husubao.ui.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.NetRightsChecker;
import com.dalvolin.husubao.ui.dialog.ConfirmDialog;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class VpnStarter {

    /**
     * Request code matched in handleImpowerResult; results with any other code are left to the
     * caller.
     */
    public static final int VPN_REQUEST_CODE = 0xAA00;

    Activity activity;

    /**
     * Consent intent from the last requestPermission call; the help dialog's dismiss listener
     * reads it, so it must be set before that dialog is shown.
     */
    Intent vpnIntent;

    private final StepRecorder recorder = new StepRecorder();

    /**
     * When true, the first consent request is preceded by the help dialog; the stored flag is
     * cleared only after consent succeeds.
     */
    private final boolean showHelpOnFirst;

    public VpnStarter(boolean showHelpOnFirst) {
        this.showHelpOnFirst = showHelpOnFirst;
    }

    /**
     * Shown as a toast when consent is cancelled; a subclass returning an empty string suppresses
     * the toast.
     */
    protected String getDeniedMessage() {
        return "未能获取到您的授权，无法为您加速省流量";
    }

    /**
     * Called after each service start attempt, so subclasses can drop references.
     */
    protected abstract void clearRef();

    private void startVpnService() {
        final boolean ret = HuDalvoLinService.startVpn();
        recorder.finish(ret);
        clearRef();
    }

    protected void onCancelled() {
    }

    public boolean start4(Activity activity) {
        boolean result = false;
        this.activity = activity;

        recorder.reset();

        // The rights check runs on its own thread while the hotspot check proceeds, and it is
        // awaited for at most one second, only when the hotspot check passes.
        NetRightsChecker netRightsChecker = new NetRightsChecker();
        netRightsChecker.start();

        if (!checkWifiHotPoint()) {
            recorder.addStep(StepRecorder.Step.HotPointOpened);
            recorder.finish(false);
        } else {
            try {
                netRightsChecker.join(1000);
            } catch (InterruptedException e) {
            }
            // If the checker has not finished within that second, its state is read as it stands,
            // and only Disabled blocks the start.
            if (netRightsChecker.getRightsState() == NetRightsChecker.RightsState.Disabled) {
                recorder.addStep(StepRecorder.Step.NetRightsDisabled);
                recorder.finish(false);
                showNoRightsDialog();
            } else if (!checkWap()) {
                recorder.addStep(StepRecorder.Step.WapDetected);
                recorder.finish(false);
            } else {
                requestPermission();
                // True means the consent flow began, not that the VPN is running yet.
                result = true;
            }
        }

        // Every refused start posts the failure event, including the WAP case that the user may
        // later override.
        if (!result) {
            EventBus.post(EventBus.EventType.TryToStartVPNFailed);
        }

        return result;
    }

    /**
     * 该应用被禁用联网权限，弹出对话框提示用户
     */
    private void showNoRightsDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
        builder.setMessage(R.string.firewall_disable_me);
        builder.setPositiveButton("确定", null);
        ConfirmDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Package-private so ApnSettingsListener can retry after the WAP warning. A null intent from
     * VpnService.prepare means consent is already granted.
     */
    final void requestPermission() {
        vpnIntent = VpnService.prepare(AppContext.getInstance());
        if (vpnIntent != null) {
            // 需要导入
            if (showHelpOnFirst && needsImpower(activity)) {
                recorder.addStep(StepRecorder.Step.FirstImpowerHelp);
                new ImpowerDialog(activity).show();
            } else {
                recorder.addStep(StepRecorder.Step.ImpowerDialog);
                // A failing launch is only logged; the recorder is not finished on this path.
                try {
                    activity.startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
                } catch (Exception e) {
                    UserActionManager.INSTANCE.recordErrorMessage(11, e.getMessage());
                }
            }
        } else {
            // 已经导入过，直接启动vpn
            startVpnService();
        }
    }

    private boolean checkWap() {
        boolean result = true;
        if (NetManager.isWapCurrent(activity)) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.setMessage("您正在使用WAP接入点， 网速大师无法提供省流量服务。 \n" +
                    "强烈建议您切换到NET接入点使用更好的网络服务。 ");
            ApnSettingsListener listener = new ApnSettingsListener(this);
            builder.setPositiveButton("去设置", listener);
            builder.setNegativeButton("开启服务", listener);
            ConfirmDialog dialog = builder.create();
            dialog.setDismissOnFocusLoss(true);
            dialog.show();
            result = false;
        }
        return result;
    }

    private boolean checkWifiHotPoint() {
        boolean result = true;
        if (NetManager.getInstance().isWifiAPEnabledOrEnabling()) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.setMessage("您正在使用WiFi热点， VPN服务暂时无法开启。 \n" +
                    "请关闭WiFi热点或稍后再试。 ");
            HotPointSettingsListener listener = new HotPointSettingsListener(this);
            builder.setPositiveButton(R.string.close_hot_point, listener);
            builder.setNegativeButton(R.string.iknow, listener);
            ConfirmDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setDismissOnFocusLoss(true);
            dialog.show();
            UserActionManager.INSTANCE.recordValue(28, 14);
            result = false;
        }
        return result;
    }

    public boolean handleImpowerResult(int requestCode, int resultCode, Intent data) {
        // Returns true for any result carrying VPN_REQUEST_CODE, even when the result code is
        // neither OK nor CANCELED, in which case nothing else happens.
        if (requestCode == VPN_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    UserActionManager.INSTANCE.recordEvent(28, 0, "确定");
                    saveNeedImpower(activity, false);
                    startVpnService();
                    break;
                case Activity.RESULT_CANCELED:
                    UserActionManager.INSTANCE.recordEvent(28, 0, "取消");
                    AppListController.getInstance().postSmallWindowClose();
                    String msg = getDeniedMessage();
                    if (!TextUtils.isEmpty(msg)) {
                        UIUtils.showToast(4, msg);
                    }
                    EventBus.post(EventBus.EventType.VpnImpowerCancel);
                    recorder.addStep(StepRecorder.Step.ImpowerReject);
                    recorder.finish(false);
                    onCancelled();
                    break;
            }
            return true;
        }
        return false;
    }

    public static boolean needsImpower(Context context) {
        // Stored in the "system" preferences file; a missing key reads as true.
        return prefs(context).getBoolean("need_impower", true);
    }

    private static void saveNeedImpower(Context context, boolean value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean("need_impower", value);
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("system", Context.MODE_PRIVATE);
    }


    /**
     * Full-screen help shown before the first consent request. Closing it by tap or by focus loss
     * triggers the dismiss listener, which launches the consent screen.
     */
    class ImpowerDialog extends Dialog {

        final Activity owner;

        /**
         * Exposes the enclosing starter so the dismiss listener can read its vpnIntent.
         */
        final VpnStarter outer = VpnStarter.this;

        public ImpowerDialog(Activity activity) {
            super(activity, R.style.vpn_impower);
            owner = activity;
            View contentView = LayoutInflater.from(activity).inflate(R.layout.vpn_impower, null);
            addContentView(contentView, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT));
            contentView.setOnClickListener(new ImpowerCloseListener(this));
            setOnDismissListener(new ImpowerDismissListener(this));
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (!hasFocus) {
                dismiss();
            }
        }

    }

    /**
     * Collects the steps of one start attempt and reports them as a single label.
     */
    private static class StepRecorder {

        static enum Step {
            /**
             * Labels use ordinals, so reordering these constants changes the reported values.
             */
            Unused, HotPointOpened, NetRightsDisabled, WapDetected, FirstImpowerHelp, ImpowerDialog, ImpowerReject, StartOk, StartFail
        }

        private final List<Step> steps = new ArrayList<Step>(10);

        public void reset() {
            steps.clear();
        }

        public void addStep(Step step) {
            steps.add(step);
        }

        public void finish(boolean success) {
            // For example, WapDetected followed by StartFail gives the label "3,8,".
            steps.add(success ? Step.StartOk : Step.StartFail);
            StringBuilder sb = new StringBuilder(128);
            for (Step step : steps) {
                sb.append(step.ordinal()).append(',');
            }
            String label = sb.toString();
            UserActionManager.INSTANCE.recordEvent(40, 0, label);
            MobclickAgent.onEvent(AppContext.getInstance(), "vpn_start_process", label);
            reset();
        }

    }

}
