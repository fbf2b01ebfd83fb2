/*
 * Hosts the network repair page: the layout is inflated in onCreateView, which also builds a
 * NetworkRepair controller in manual mode that reports back through DialogCallback as status text,
 * yes/no prompts and a final result. A tap on the repair view starts a repair through
 * RepairViewClickHandler; the cancel button and onStop end it through stopRepairing. Both a
 * finished and a stopped repair meet in resetRepairView, which tells the switch listener the page
 * is idle and re-enables clicks. A phone-state listener registered in onCreate and removed in
 * onDestroy keeps the latest signal value, which the healthy-network dialog shows.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.repair.NetworkRepair;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.dialog.ConfirmDialog;
import com.dalvolin.husubao.ui.main.NetToolsFragment;
import com.dalvolin.husubao.ui.view.NetRepairView;
import com.dalvolin.husubao.utils.PhoneSignalUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 网络修复Fragment
 */
public class NetRepairFragment extends Fragment implements NetToolsFragment.TestPage {

    public final static int MODE_AUTO = 0;
    public final static int MODE_MANUAL = 1;

    /*package*/ boolean repairEnabled = true;

    private TextView statusText;
    private Button cancelButton;

    /*package*/ NetToolsFragment.SwitchListener callback;

    /*package*/ NetworkRepair repairController;
    private NetRepairView repairView;
    private DialogCallback dialogCallback;

    private TelephonyManager telephonyManager;
    private SignalListener signalListener;
    /**
     * Latest value returned by PhoneSignalUtils.getSignal, replaced on every signal change; it
     * stays 0 until the first callback arrives and is only read when the result dialog opens.
     */
    private int signalStrength;

    /*package*/ class SignalListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(final SignalStrength newSignalStrength) {
            super.onSignalStrengthsChanged(newSignalStrength);
            int thre = -75;
            // The threshold is passed through unchanged; the stored value is whatever getSignal
            // returns for it and the new SignalStrength.
            signalStrength = PhoneSignalUtils.getSignal(NetRepairFragment.this.getActivity(), newSignalStrength, thre);
        }
    }

    /* package */ class DialogCallback implements NetworkRepair.RepairCallback {


        /**
         * One listener serves both buttons: only BUTTON_POSITIVE counts as yes, so the negative
         * button sends false to the controller.
         */
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                repairController.onUserChoice(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        /**
         * Back key or a touch outside cancels the prompt; this is treated as choosing no, so the
         * controller still receives an answer.
         */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                repairController.onUserChoice(false);
            }
        };

        /**
         * The choice dialog currently open, or null; kept so a newer prompt or stopRepairing can
         * close it.
         */
        private ConfirmDialog currentDialog;

        /**
         * Does nothing when no dialog is open, and nulls the field so a second call is a no-op.
         */
        public void dismissDialog() {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        }

        @Override
        public void showMessage(NetworkRepair owner, CharSequence message) {
            statusText.setText(message);
        }

        @Override
        public void showChoices(NetworkRepair owner, CharSequence message, CharSequence positiveText, CharSequence negativeText) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(positiveText, confirmListener);
            builder.setNegativeButton(negativeText, confirmListener);
            // The older prompt is closed before the new one is stored, so this callback has at
            // most one prompt open at a time.
            dismissDialog();
            currentDialog = builder.create();
            currentDialog.setOnCancelListener(cancelListener);
            currentDialog.show();
        }

        @Override
        public void showResult(NetworkRepair owner, CharSequence message, boolean success) {
            // The page goes back to idle before any outcome is shown; a null or empty message
            // shows nothing further.
            resetRepairView();
            statusText.setText("");

            if (!TextUtils.isEmpty(message)) {
                // 当前没有断网，弹出网络质量弹窗
                if (message.equals("当前网络状况良好。")) {
                    SignalQualityDialog dialog = new SignalQualityDialog(NetRepairFragment.this.getActivity());
                    // Both the signal value and the no-title feature must be set before show(),
                    // because the dialog builds its content in onCreate on first show.
                    dialog.setSignalStrength(signalStrength);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.show();
                } else {
                    // 提示弹出框
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
                    builder.setMessage(message);
                    builder.setPositiveButton("确定", null);
                    builder.show();
                }
            }
        }

    }

    /* package */ void startRepairing() {
        // Status text and cancel button become visible before the controller starts, then an
        // analytics event is logged with the current network state as its value.
        statusText.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        repairController.start();
        String state = NetManager.getCurrentState();
        MobclickAgent.onEvent(getActivity(), "click_network_recover",state );
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return createRepairView(layoutInflater, viewGroup, bundle, R.layout.fragment_net_repair);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signal listening spans onCreate to onDestroy, longer than the view's life, so the value
        // stays current while the view is gone.
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        signalListener = new SignalListener();
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters with LISTEN_NONE; without it the telephony service would keep calling the
        // listener after the fragment is destroyed.
        telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Looks up the views by id, reuses an existing DialogCallback but builds a fresh NetworkRepair
     * on every view creation, and wires the repair view and cancel button to handlers that call
     * back into this fragment, so start and stop need this to have run.
     */
    private View createRepairView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState, final int resourceId) {
        final View result = inflater.inflate(resourceId, container, false);
        this.statusText = (TextView) result.findViewById(R.id.velocity_frg3_netlink_tv);
        this.cancelButton = (Button) result.findViewById(R.id.velocity_frg3_netlink_cancel);

        this.repairView = (NetRepairView) result.findViewById(R.id.netrepair_swift_view);
        if (this.dialogCallback == null) {
            this.dialogCallback = new DialogCallback();
        }

        this.repairController = new NetworkRepair(getActivity(), this.dialogCallback, NetworkRepair.RepairMode.Manual_FromActivity);
        this.repairView.setOnNetRepairViewClickListener(new RepairViewClickHandler(this));
        this.cancelButton.setOnClickListener(new CancelButtonListener(this));

        return result;
    }

    /**
     * Shared end state for showResult and stopRepairing: idle notice to the switch listener,
     * cancel hidden, view idle, clicks enabled again.
     */
    private void resetRepairView() {
        if (callback != null) {
            callback.onPageSwitch(this, false);
        }
        cancelButton.setVisibility(View.GONE);
        repairView.switchToIdle();
        setControlsEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        statusText.setText("");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops any repair and closes its prompt, then reset() is called on the
        // repair view.
        stopRepairing();
        repairView.reset();
    }

    /*package*/ void stopRepairing() {
        if (dialogCallback != null) {
            dialogCallback.dismissDialog();
        }
        // The prompt is dismissed first; dismiss() does not fire the cancel listener, so stopping
        // sends no false choice to the controller.
        repairController.stop();

        repairView.switchToIdle();
        statusText.setText("");
        resetRepairView();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public void restart() {
        // overridePendingTransition applies to the activity just started, so it has to follow
        // startActivity directly.
        startActivity(new Intent(getActivity(), NetRepairHistoryActivity.class));
        getActivity().overridePendingTransition(R.anim.netdoctor_history_in, R.anim.netdoctor_history_out);
    }

    @Override
    public void setSwitchListener(NetToolsFragment.SwitchListener callback) {
        // May be null; every use in this package checks for null first.
        this.callback = callback;
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        // repairEnabled gates RepairViewClickHandler; disabling also forces the view to idle,
        // while enabling leaves the view as it is.
        repairEnabled = enabled;
        if (!enabled) {
            repairView.switchToIdle();
        }
    }

}
