/*
 * Switches which manager host VersionChecker uses when the debug server switch changes. It stores
 * the choice in AppSettings, points VersionChecker at the test or the production address, then
 * shows a toast naming the server now in use.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.ui.view.Switch;
import com.dalvolin.husubao.utils.UIUtils;

class ServerSwitchListener implements Switch.OnSwitchChangeListener {

    final Debug owner;

    ServerSwitchListener(Debug owner) {
        this.owner = owner;
    }

    @Override
    public void onSwitchChanged(Switch viewSwitch, boolean checked) {
        AppSettings.getInstance().setOpenTestServer(checked);
        // The flag is saved before the URL is changed, so what is stored and the host in use match
        // after each toggle.
        VersionChecker.setManagerUrl(checked ?
                "http://test.accel-service.example:8081" : "http://manager.accel-service.example:8081");
        if (checked)
            UIUtils.showToast(-1, "当前连接为测试服务器");
        else
            UIUtils.showToast(-1, "当前连接为正式服务器");
    }
}
