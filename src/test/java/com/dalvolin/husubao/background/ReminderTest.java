/*
 * Checks two reminder notices: the game-app recommendation (id 6) and the newly supported game (id
 * 4). Before each test the default time zone is moved so the local clock reads about 12:30, and it
 * is restored afterwards. The Debug screen shortens the reminder time units: a field is filled and
 * its confirm button clicked. Each notice's saved intents then show which screen it opens.
 */
package com.dalvolin.husubao.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.Debug;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.ui.RecommendedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private TimeZone zone;

    /** Reminders go out at noon: the device's clock shows half past twelve. */
    @Before
    public void atNoon() {
        zone = TimeZone.getDefault();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes from UTC now to 12:30; at 03:10 UTC this is 750 - 190 = 560.
        int minutes = 12 * 60 + 30 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        // Brings the offset into -720..719 minutes: 560 stays 560, and at 14:00 UTC 750 - 840 =
        // -90 stays -90.
        minutes = (minutes + 36 * 60) % (24 * 60) - 12 * 60;
        // SimpleTimeZone takes the raw offset in milliseconds, so 560 minutes becomes 33,600,000.
        TimeZone.setDefault(new SimpleTimeZone(minutes * 60000, "Noon"));
    }

    @After
    public void restoreZone() {
        // Puts back the original zone so later tests in the JVM see it.
        TimeZone.setDefault(zone);
    }

    private static Notification awaitNotice(final int id) throws Exception {
        final NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice may come after several looper passes, so it is polled.
        assertTrue(Device.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification(id) != null;
            }
        }));
        return shadowOf(nm).getNotification(id);
    }

    private static Debug debugWith(int editId, String value) {
        Debug debug = Robolectric.buildActivity(Debug.class).setup().get();
        ((EditText) debug.findViewById(editId)).setText(value);
        return debug;
    }

    @Test
    public void theGameAppRecommendationIsPostedOnceItsIdleTimeHasPassed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        // The recommendation dialog was shown 100 s ago; the debug time unit of 1 s makes 72 s idle enough.
        AppSettings.getInstance().setDialogRecommendGamemasterMillis(System.currentTimeMillis() - 100000);
        debugWith(R.id.time_unit_value, "1").findViewById(R.id.time_unit_confirm).performClick();

        Notification notice = awaitNotice(6);
        Intent[] opens = shadowOf(notice.contentIntent).getSavedIntents();
        // The last saved intent is the activity opened on top; any earlier ones sit beneath it.
        assertEquals(RecommendedActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        // Posting the recommendation also sets the notification-transfer flag.
        assertTrue(AppSettings.getInstance().isNotificationTransferUser());
    }

    @Test
    public void aNewlySupportedGameIsRemindedAtTheNextCheck() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppListController controller = AppListController.getInstance();
        // The controller is a singleton that an earlier test in the JVM may already have set up.
        if (!controller.isInitialized()) {
            controller.init(2);
        }
        Debug debug = debugWith(R.id.debug_edit_vpnclosecheck_time_unit, "1");
        ((EditText) debug.findViewById(R.id.debug_edit_vpnclosecheck_ratio)).setText("1");
        // The button applies both the time unit and the ratio typed above.
        debug.findViewById(R.id.debug_button_vpnclosecheck_time_unit).performClick();

        // The package is handed to the controller directly, with no broadcast.
        controller.postInstalledApp(new AppEntry2(
                Device.install("com.example.game.racing", "赛车", 10611).applicationInfo, Device.app().getPackageManager()));
        Notification notice = awaitNotice(4);
        assertEquals("赛车 (等)可加速，点击开启", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second saved intent is MainActivity, which gets open_vpn set to true.
        Intent open = shadowOf(notice.contentIntent).getSavedIntents()[1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("open_vpn", false));
    }
}
