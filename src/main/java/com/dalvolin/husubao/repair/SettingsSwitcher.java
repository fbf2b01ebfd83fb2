/*
 * Airplane-mode switcher that delegates both directions to AirplaneMode.setAirplaneMode, which
 * writes the system setting from the app process and broadcasts the change on success.
 */
package com.dalvolin.husubao.repair;

import android.content.Context;

class SettingsSwitcher extends AirplaneMode.AirplaneModeSwitcher {

    @Override
    public AirplaneMode.SwitchResult enable(Context appContext) {
        return AirplaneMode.setAirplaneMode(appContext, true);
    }

    @Override
    public AirplaneMode.SwitchResult disable(Context appContext) {
        return AirplaneMode.setAirplaneMode(appContext, false);
    }
}
