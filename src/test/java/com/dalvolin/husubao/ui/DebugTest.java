/*
 * Tests the hidden Debug screen, opened before each test by five taps on Setting's debug button.
 * Each test clicks Debug's buttons and checks the screen started, the latest toast text, or a
 * window added to the window manager. open clicks a button, asserts which activity it started and
 * builds that activity. repairTip searches the window manager's views for the one holding
 * R.id.viewgroup.
 */
package com.dalvolin.husubao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    private Debug debug;

    /** Opens Debug the way a user does: repeated taps on Setting's hidden entry. */
    @Before
    public void openDebug() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // The taps must add up to starting Debug, which is read back as Setting's next started
        // activity.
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
        // setup takes the started screen through its lifecycle, so its views exist for later
        // lookups and clicks.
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
    public void aShortNodeAddressIsTakenAndBadNumbersAreRefused() {
        ((EditText) debug.findViewById(R.id.edit_node_ip)).setText("1.2.3.4");
        debug.findViewById(R.id.button_set_node_ip).performClick();
        assertEquals("IP节点设置成功", ShadowToast.getTextOfLatestToast());
        ((EditText) debug.findViewById(R.id.edit_gamedelay)).setText("fast");
        debug.findViewById(R.id.button_gamedelay).performClick();
        assertEquals("Invalid delay value", ShadowToast.getTextOfLatestToast());
        // A fixed speed past a long's range.
        Activity netSpeed = open(R.id.button_netspeed, DebugNetSpeed.class);
        ((EditText) netSpeed.findViewById(R.id.editText1)).setText("99999999999999999999");
        netSpeed.findViewById(R.id.button_confirm).performClick();
        assertEquals("Invalid speed value", ShadowToast.getTextOfLatestToast());
    }

    /** The repair tip: the window on the window manager that holds its view group. */
    private static View repairTip() {
        WindowManager wm = (WindowManager) AppContext.getInstance().getSystemService(Context.WINDOW_SERVICE);
        // Shadow.extract gives Robolectric's window manager shadow, whose getViews lists the views
        // added as windows. Null means no tip is shown.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.viewgroup) != null) return view;
        }
        return null;
    }

    @Test
    public void repairTipShowsFiveSecondsAfterDebugClosesAndItsButtonsRemoveIt() {
        debug.findViewById(R.id.button_debug_popup_repair_after_5_seconds).performClick();
        // The button closes Debug at once, while the tip is scheduled for later on the main
        // looper.
        assertTrue(debug.isFinishing());
        // 4900 ms of looper time is not enough. The next 100 ms reach 5000 ms, so the tip appears
        // at exactly five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(repairTip());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View tip = repairTip();
        assertEquals("无线网络异常，网络连接已断开。建议使用网络大师尝试修复网络。",
                ((TextView) tip.findViewById(R.id.text_mess)).getText().toString());

        // Repair removes the tip and opens the float window on its repair panel.
        tip.findViewById(R.id.button_repair).performClick();
        assertNull(repairTip());
        // The float window is started from the application context, so the next started activity
        // is read from Device.app rather than from Debug.
        Intent next = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(FloatWindow.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("repair", false));

        // Close only removes it.
        openDebug();
        debug.findViewById(R.id.button_debug_popup_repair_after_5_seconds).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        repairTip().findViewById(R.id.image_close).performClick();
        assertNull(repairTip());
        // Null here: unlike repair, closing starts no activity.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());
    }
}
