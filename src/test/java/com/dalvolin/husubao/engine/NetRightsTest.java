/*
 * Tests that NetRightsChecker, run as its own thread, gets an Ok rights state from an engine
 * started on two loopback nodes.
 */
package com.dalvolin.husubao.engine;

import static org.junit.Assert.assertEquals;

import com.dalvolin.husubao.thread.NetRightsChecker;
import com.dalvolin.husubao.thread.VpnLooperThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetRightsTest {

    @Test
    public void theCheckerGetsItsAnswerFromTheEngine() throws Exception {
        VpnLooperThread.start("127.0.0.1,127.0.0.2,", 1);
        NetRightsChecker checker = new NetRightsChecker();
        checker.start();
        // The wait is at most 5 s, so a checker that never ends fails the assertion rather than
        // hanging the run.
        checker.join(5000);
        assertEquals(NetRightsChecker.RightsState.Ok, checker.getRightsState());
    }
}
