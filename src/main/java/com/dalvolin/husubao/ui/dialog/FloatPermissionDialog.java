/*
 * Shows a full-screen prompt with cancel and settings buttons; the settings button opens the
 * system app-details screen for the fixed package name. One inner listener handles both clicks and
 * the dismiss event. A click records which button was pressed and dismisses the dialog, and
 * onDismiss then logs a user event labelled by that choice.
 */
package com.dalvolin.husubao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.R;

import java.lang.ref.WeakReference;

public class FloatPermissionDialog extends Dialog {

    /**
     * Held weakly so the dialog does not keep the context alive. If the context has been
     * collected, the settings screen is not opened.
     */
    private final WeakReference<Context> contextRef;
    private final SettingsListener listener = new SettingsListener();
    private final View cancelView;
    private final View settingsView;

    public FloatPermissionDialog(Context context) {
        super(context, R.style.vpn_impower);
        this.contextRef = new WeakReference<Context>(context);
        View view = LayoutInflater.from(context).inflate(R.layout.miui_choose_openfloat, null);
        // The divider's id is resolved by name at run time from a string resource. When the layout
        // has no such view, findViewById returns null and the hiding step is skipped.
        View line = view.findViewById(context.getResources().getIdentifier(
                context.getString(R.string.actionbar_line_id), "id", context.getPackageName()));
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );
        this.addContentView(view, lp);
        this.cancelView = view.findViewById(R.id.miui_float_cancel);
        this.cancelView.setOnClickListener(this.listener);
        this.settingsView = view.findViewById(R.id.miui_float_seting);
        this.settingsView.setOnClickListener(this.listener);
        this.setOnDismissListener(this.listener);
    }

    private class SettingsListener implements View.OnClickListener, DialogInterface.OnDismissListener {
        private boolean openSettings;

        @Override
        public void onClick(View v) {
            // Set before dismiss() because dismissing leads to onDismiss, which reads this flag to
            // build the event label.
            this.openSettings = v == settingsView;
            dismiss();
            if (this.openSettings) {
                Context context = contextRef.get();
                if (context != null) {
                    Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", "com.dalvolin.husubao", null);
                    i.setData(uri);
                    context.startActivity(i);
                }
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Before any click the flag is false, so a dismissal by the back key or an outside
            // touch logs an empty label.
            String label = this.openSettings ? "去设置" : "";
            com.dalvolin.husubao.upload.UserActionManager.INSTANCE.recordEvent(28, 17, label);
        }
    }
}
