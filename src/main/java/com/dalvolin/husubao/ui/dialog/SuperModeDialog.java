/*
 * Prompts the user to turn on the super network mode. The layout and both button handlers are
 * built in onCreate, so they exist only after the dialog is first shown. The close button goes to
 * RejectClickListener and the confirm button to AcceptClickListener. Both read the package-private
 * listener fields and call trackResult, so callers set the listeners before the user can click.
 */
package com.dalvolin.husubao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 超级网络模式提示弹窗
 */
public class SuperModeDialog extends Dialog {

    /**
     * 启动超级网络回调接口
     */
    public interface AcceptListener {
        /**
         * @param dialog 弹窗自身
         */
        public void onAccept(DialogInterface dialog);
    }

    /**
     * 放弃超级网络回调接口
     */
    public interface RejectListener {
        /**
         * @param dialog 弹窗自身
         */
        public void onReject(DialogInterface dialog);
    }

    /**
     * Read directly by the click listeners in this package rather than through getters; assigned
     * by setAcceptListener and setRejectListener.
     */
    AcceptListener acceptListener;
    RejectListener rejectListener;

    public SuperModeDialog(Context context) {
        super(context, R.style.dialog_speed_test_result);
    }

    /**
     * 功能: 初始化弹窗布局及按键
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dlg_super_mode_prompt, null);
        this.addContentView(layout, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        ));

        // 关闭按钮
        View closeButton = layout.findViewById(R.id.imag_super_mode_dialog_close);
        closeButton.setOnClickListener(new RejectClickListener(this));

        // 开启超级网络
        View positiveButton = layout.findViewById(R.id.button_confirm);
        positiveButton.setOnClickListener(new AcceptClickListener(this));
    }

    /**
     * Sends the choice to two trackers: UserActionManager gets the action label, and MobclickAgent
     * gets the report value under the "dialog_ultra_mode" event.
     */
    final void trackResult(String action, String report) {
        // 跟踪用户是否启用超级网络
        UserActionManager.INSTANCE.recordEvent(28, 21, action);
        MobclickAgent.onEvent(AppContext.getInstance(), "dialog_ultra_mode", report);
    }

    public void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    public void setRejectListener(RejectListener rejectListener) {
        this.rejectListener = rejectListener;
    }
}
