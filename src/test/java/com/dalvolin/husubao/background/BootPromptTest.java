/*
 * Turns on boot start and the boot prompt, then writes last month's saved-traffic file itself as a
 * Data.SparedFlow. It sends the boot broadcast, runs the main looper, and builds RocketDialog from
 * the intent the receiver started. The dialog's text must report the saving read from that file.
 */
package com.dalvolin.husubao.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.dalvolin.husubao.Device;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.ui.RocketDialog;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BootPromptTest {

    @Test
    public void theBootBroadcastWithPromptOnBootOpensRocketDialogWithLastMonthsSaving() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Device.connect(ConnectivityManager.TYPE_WIFI, 0);
        AppSettings.getInstance().setBoot(true);
        AppSettings.getInstance().setPromptBoot(true);
        // The saved-traffic file as the app left it last month: 3 MiB saved.
        Calendar last = Calendar.getInstance();
        // Setting day 1 before going back a month gives the first of last month, a day that every
        // month has.
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        // Calendar.MONTH counts from 0, while the file and the expected text use 1 to 12; January
        // gives 1.
        int month = last.get(Calendar.MONTH) + 1;
        Data.SparedFlow saved = Data.SparedFlow.newBuilder()
                .setYear(last.get(Calendar.YEAR)).setMonth(month)
                .addAppList(Data.SparedFlow.App.newBuilder().setPackageName("com.android.browser")
                        .setFlowThisMonth(3145728).setFlowTotal(3145728))
                .addDayList(Data.SparedFlow.Day.newBuilder()
                        .setDay(CalendarUtils.dayFrom_CalendarLocal(last)).setFlow(3145728))
                .build();
        // 3145728 bytes is 3 × 1048576, which the dialog is expected to show as "3.00M".
        assertTrue(FileUtils.write(FileUtils.buildFullpathWithDataFile(".sf.data"), saved.toByteArray()));

        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();

        // Robolectric only records the activity start, so the dialog is built from that same
        // intent.
        Intent prompt = shadowOf(Device.app()).getNextStartedActivity();
        assertEquals(RocketDialog.class.getName(), prompt.getComponent().getClassName());
        RocketDialog dialog = Robolectric.buildActivity(RocketDialog.class, prompt).setup().get();
        String text = ((TextView) dialog.findViewById(R.id.tv_rocket)).getText().toString();
        // When last month was May, this expects an ending of "5月份已节省流量3.00M"; the start of the
        // text is left unchecked.
        assertTrue(text, text.endsWith(month + "月份已节省流量3.00M"));
    }
}
