/*
 * Reacts to the debug screen's switches by the id of the switch that changed. Each branch saves
 * the new state in AppSettings, and some also apply it at once: the compression switch updates the
 * VPN sender, and the error-log switch replaces the JVM's default uncaught-exception handler.
 * Switches with other ids are ignored.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.manager.CrashHandler;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.view.Switch;

class DebugSwitchListener implements Switch.OnSwitchChangeListener {

    final Debug owner;

    DebugSwitchListener(Debug owner) {
        this.owner = owner;
    }

    @Override
    public void onSwitchChanged(Switch viewSwitch, boolean checked) {
        switch (viewSwitch.getId()) {
            // This one switch stores its state through setAutoConnect and also turns compression
            // on or off in the sender from VpnLooperThread, so the setting and the running sender
            // change together.
            case R.id.switch_compress_all: {
                AppSettings.getInstance().setAutoConnect(checked);
                VpnLooperThread.getSender().setCompressEnabled(checked);
                break;
            }
            case R.id.switch_testlockscreen_remind:
                AppSettings.getInstance().setInactiveFlag(checked);
                break;
            case R.id.switch_testlockscreen:
                AppSettings.getInstance().setDialogFlag(checked);
                break;
            case R.id.switch_error_log:
                AppSettings.getInstance().setHandlerError(checked);
                // Turning the switch on installs the handler from CrashHandler.installDefault().
                // Turning it off sets null, so uncaught exceptions fall back to the thread group's
                // default handling.
                if (checked)
                    Thread.setDefaultUncaughtExceptionHandler(CrashHandler.installDefault());
                else
                    Thread.setDefaultUncaughtExceptionHandler(null);
                break;
        }
    }
}
