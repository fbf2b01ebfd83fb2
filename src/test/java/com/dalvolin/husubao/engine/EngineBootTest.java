package com.dalvolin.husubao.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.VpnLooperThread;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class EngineBootTest {

    @Test
    public void init2LoadsTheRulesAndStartsTheEngine() throws Exception {
        EngineTests.onWifi();
        AppListController.INSTANCE.init2(2);

        // The node rules come from config.res (a later rule update may replace them).
        assertTrue(AppListController.INSTANCE.getGameRules().size() >= 2);

        // The engine thread runs and answers the node screen's request with a JSON array of
        // nodes. (The engine is one per process: a test before this one may have started it.)
        boolean running = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            running |= thread.getName().equals("VpnLooperThread");
        }
        assertTrue(running);
        final List<Message> replies = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(Message.obtain(msg));
            }
        };
        VpnLooperThread.getSender().requestConnectTimes(handler);
        assertTrue(EngineTests.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !replies.isEmpty();
            }
        }));
        assertEquals(0, replies.get(0).what);
        new JSONArray((String) replies.get(0).obj);
    }
}
