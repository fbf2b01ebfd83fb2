package com.dalvolin.husubao.thread;

import android.os.SystemClock;

import com.dalvolin.husubao.PairConsumer;

/**
 * Check application acquisition network permissions
 */
public class NetRightsChecker extends Thread implements PairConsumer<VpnLooperThread, Boolean> {

    /**
     * Null until run() starts.
     */
    private volatile RightsState state;

    public enum RightsState {
        Timeout,    // Timeout
        Ok,         // Permissions normal
        Disabled,   // Acquisition failed
    }

    public NetRightsChecker() {
        super("Net Rights Checker");
    }

    public RightsState getRightsState() {
        return this.state;
    }

    @Override
    public void run() {
        final int TIMEOUT_MS = 1000;

        // Timeout is set before the request goes out, so an early answer from the engine thread
        // through accept() is not overwritten.
        state = RightsState.Timeout;
        VpnLooperThread.getSender().checkNetRights(this);

        long timeout = SystemClock.elapsedRealtime() + TIMEOUT_MS;
        // Polls every 100 ms and stops on the first non-Timeout state or after about 1000 ms, so
        // run() lasts at most about 1100 ms.
        while (state == RightsState.Timeout) {
            try {
                sleep(100);
            } catch (InterruptedException ignored) {
            }
            if (SystemClock.elapsedRealtime() >= timeout) break;
        }
    }

    @Override
    public void accept(VpnLooperThread key, Boolean value) {
        // A true value means Ok and a false value means Disabled; a null value throws on unboxing.
        this.state = value ? RightsState.Ok : RightsState.Disabled;
    }

}
