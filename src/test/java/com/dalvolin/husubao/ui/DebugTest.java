package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    private Debug debug;

    /** Opens Debug the way a user does: repeated taps on Setting's hidden entry. */
    @Before
    public void openDebug() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        for (int i = 0; i < 5; i++) {
            setting.findViewById(R.id.button_debug).performClick();
        }
        Intent next = shadowOf(setting).getNextStartedActivity();
        debug = Robolectric.buildActivity(Debug.class, next).setup().get();
    }

    private Activity open(int buttonId, Class<? extends Activity> screen) {
        debug.findViewById(buttonId).performClick();
        Intent next = shadowOf(debug).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void debugButtonsOpenTheirScreens() {
        open(R.id.button_netspeed, DebugNetSpeed.class);
        open(R.id.button_read_traffic, AppTrafficActivity.class);
        open(R.id.button_read_install_app, ReadInstallApp.class);
        open(R.id.debug_thread_time, ThreadTimeActivity.class);
        // The error log screen reads the file FileUtils writes.
        FileUtils.saveErrorLog(new IllegalStateException("seen in ErrorLog"));
        Activity log = open(R.id.button_read_errorlog, ErrorLog.class);
        assertTrue(((TextView) log.findViewById(R.id.text_content)).getText().toString().contains("seen in ErrorLog"));
    }

    @Test
    public void jniNodeListsTheNodesTheEngineHolds() throws Exception {
        VpnLooperThread.start("", 1);
        VpnLooperThread.getSender().sendNodeList("127.0.0.3,127.0.0.4,");
        JniNode screen = Robolectric.buildActivity(JniNode.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list_nodes);
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A header row, then the nodes.
        assertEquals(3, list.getAdapter().getCount());
        StringBuilder ips = new StringBuilder();
        for (int i = 1; i < 3; i++) {
            ips.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("ip")).append(',');
        }
        assertTrue(ips.toString(), ips.toString().contains("127.0.0.3,") && ips.toString().contains("127.0.0.4,"));
    }
}
