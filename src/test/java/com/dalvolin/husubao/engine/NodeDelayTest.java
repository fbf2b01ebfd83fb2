/*
 * Tests DelayTestManager's first delay measurement against the two loopback nodes, once with
 * NodeStandIn answering and once with nothing answering. measure registers an observer that keeps
 * the first result whose cause is FirstTime and starts the manager. It then drives the main looper
 * until that result arrives or 20 s of real time pass. The observer is removed and the manager
 * stopped in either case.
 */
package com.dalvolin.husubao.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.nodes.NodeStandIn;
import com.dalvolin.husubao.thread.DelayTestManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/** The delay test pings the loopback nodes that config.res lists. */
@RunWith(RobolectricTestRunner.class)
public class NodeDelayTest {

    private static DelayTestManager.TestResult measure(boolean advanceClock) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        // A one-element array lets the anonymous observer hand its result back to measure.
        final DelayTestManager.TestResult[] measured = new DelayTestManager.TestResult[1];
        Observer observer = new Observer() {
            @Override
            public void update(Observable o, Object result) {
                DelayTestManager.TestResult r = (DelayTestManager.TestResult) result;
                if (r.getCause() == DelayTestManager.TestCause.FirstTime) {
                    measured[0] = r;
                }
            }
        };
        DelayTestManager.INSTANCE.stop();
        DelayTestManager.INSTANCE.addObserver(observer);
        try {
            DelayTestManager.INSTANCE.start(Arrays.asList("127.0.0.1", "127.0.0.2"));
            // The 20 s limit is wall-clock time, separate from the looper's clock; on timeout
            // measure returns null.
            long end = System.currentTimeMillis() + 20000;
            while (measured[0] == null && System.currentTimeMillis() < end) {
                // Without replies the test waits 8 s by the device clock, which only moves here.
                if (advanceClock) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The short real sleep gives other threads time to run between looper passes.
                Thread.sleep(100);
            }
        } finally {
            DelayTestManager.INSTANCE.deleteObserver(observer);
            DelayTestManager.INSTANCE.stop();
        }
        return measured[0];
    }

    @Test
    public void nodesThatAnswerGiveAMeasuredDelay() throws Exception {
        NodeStandIn nodes = NodeStandIn.start("127.0.0.1", "127.0.0.2");
        DelayTestManager.TestResult result;
        try {
            result = measure(false);
        } finally {
            nodes.stop();
        }
        // A measured delay must lie below the 8000 ms wait, and its level must be between 0 and 3.
        assertTrue(result.estimatedDelay >= 0 && result.estimatedDelay < 8000);
        assertTrue(result.level >= 0 && result.level < 4);
    }

    @Test
    public void nodesDownGiveTheWorstLevel() throws Exception {
        DelayTestManager.TestResult result = measure(true);
        // With no node answering, the looper clock is pushed past the 8 s wait and the result gets
        // level 4, one above the range that answering nodes give.
        assertEquals(4, result.level);
    }
}
