package com.dalvolin.husubao.ui.helper;

import static org.junit.Assert.assertEquals;

import com.dalvolin.husubao.ui.helper.VpnSpeedPolicy.VpnState;

import org.junit.Test;

public class VpnSpeedPolicyTest {

    /** Each level falls from its top score to top minus step; past the last level the score is fixed. */
    @Test
    public void scoreFallsAcrossEachLevelAndRestartsAtTheNext() {
        assertEquals(80, VpnSpeedPolicy.speedFor(0, VpnState.VpnClosed));
        assertEquals(70, VpnSpeedPolicy.speedFor(100, VpnState.VpnClosed));
        assertEquals(80, VpnSpeedPolicy.speedFor(101, VpnState.VpnClosed));
        assertEquals(40, VpnSpeedPolicy.speedFor(8000, VpnState.VpnClosed));
        assertEquals(40, VpnSpeedPolicy.speedFor(8001, VpnState.VpnClosed));
    }
}
