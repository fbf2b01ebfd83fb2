/*
 * Tests user action uploads against a local ManagerServer, faking Wi-Fi and mobile state through
 * Robolectric's ConnectivityManager shadow. Each test records an event with its own string, then
 * changes the network or advances the main looper clock. It then syncs with the manager thread and
 * counts the /userAction bodies that carry that string.
 */
package com.dalvolin.husubao.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.standin.ManagerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UserActionUploadTest {

    private ManagerServer server;

    @Before
    public void startManager() throws Exception {
        VersionChecker.setManagerUrl("http://manager.accel-service.example:8081");
        // A fresh server is started for each test and stopped afterwards, so received bodies never
        // carry over between tests.
        server = new ManagerServer(null).start(8081);
    }

    @After
    public void stopManager() {
        server.stop();
    }

    /**
     * Sets the given type to the given state and the other of Wi-Fi and mobile to disconnected,
     * mapping only CONNECTED to a connected detailed state. It then notifies NetManager and idles
     * the main looper, so work posted there runs before returning.
     */
    private static void setNetwork(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo.State s = t == type ? state : NetworkInfo.State.DISCONNECTED;
            shadowOf(cm).setNetworkInfo(t, ShadowNetworkInfo.newInstance(
                    s == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    t, 0, true, s));
        }
        NetManager.instance.onConnectivityChange();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the manager's clock pass one tick and waits until its thread has handled it. */
    private static void passTick() throws InterruptedException {
        // Advances the main looper's clock by 61 s and runs everything that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        waitForManagerThread();
    }

    private static void waitForManagerThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        UserActionManager.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // The await result is ignored: after 10 s the test goes on, and a missed sync shows up as
        // a wrong count.
        done.await(10, TimeUnit.SECONDS);
    }

    /** Number of uploads that carry the action with the given text. */
    private int uploadsWith(String text) throws Exception {
        int count = 0;
        // Counts matching actions rather than bodies, so a body holding the string twice counts 2.
        for (byte[] body : server.received("/userAction")) {
            for (Data.UserAction action : Data.UserActionList.parseFrom(body).getListList()) {
                if (text.equals(action.getStrParam())) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void recordedActionsReachTheManagerOnWifiAndLeaveTheQueue() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        UserActionManager.INSTANCE.recordEvent(UserActionRecord.ACTION_27, 1, "wifi upload");
        // Coming onto Wi-Fi ticks the manager at once.
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        waitForManagerThread();
        assertEquals(1, uploadsWith("wifi upload"));

        // A further tick on Wi-Fi must not send it again, which shows the action left the queue
        // once it was uploaded.
        passTick();
        assertEquals(1, uploadsWith("wifi upload"));
    }

    @Test
    public void withoutNetworkActionsStayQueuedUntilItReturns() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        UserActionManager.INSTANCE.recordEvent(UserActionRecord.ACTION_27, 1, "kept offline");
        // With both networks down, a full tick sends nothing.
        passTick();
        assertEquals(0, uploadsWith("kept offline"));

        setNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        waitForManagerThread();
        assertEquals(1, uploadsWith("kept offline"));
    }
}
