/*
 * Background thread that turns airplane mode off through the su path using the step's appContext,
 * and discards the SwitchResult.
 */
package com.dalvolin.husubao.repair;

import com.dalvolin.husubao.repair.NetworkRepair.WirelessModuleStep;

class AirplaneOffThread extends Thread {

    final WirelessModuleStep task;

    AirplaneOffThread(WirelessModuleStep task) {
        this.task = task;
    }

    @Override
    public void run() {
        AirplaneMode.setViaRoot(task.appContext, false);
    }
}
