/*
 * Airplane-mode switcher that delegates both directions to AirplaneMode.setViaRoot, so it needs a
 * working su and reports Already when no change is needed.
 */
package com.dalvolin.husubao.repair;

import android.content.Context;

class RootSwitcher extends AirplaneMode.AirplaneModeSwitcher {

    @Override
    public AirplaneMode.SwitchResult enable(Context appContext) {
        return AirplaneMode.setViaRoot(appContext, true);
    }

    @Override
    public AirplaneMode.SwitchResult disable(Context appContext) {
        return AirplaneMode.setViaRoot(appContext, false);
    }
}
