/*
 * Checks the month-change path end to end. A saved-traffic file dated last month is written,
 * AppListController loads it and finds the month changed, and MainActivity takes the pending
 * report. InformationCenter then lists the report as a month report, and clicking it opens
 * TrafficReport with the saved total. Each stage reads what the previous one left in shared
 * singletons and files, so the steps must run in this order.
 */
package com.dalvolin.husubao.ui.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.InformationCenter;
import com.dalvolin.husubao.ui.MainActivity;
import com.dalvolin.husubao.ui.TrafficReport;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MonthlyReportTest {

    @Test
    public void monthChangePutsReportInMessageCentreThatOpensInTrafficReport() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The saved-traffic file as the app left it last month: 3 MiB saved by one app.
        Calendar last = Calendar.getInstance();
        // Moving to the 1st before stepping back a month gives a definite date inside last month
        // for the day entry.
        last.set(Calendar.DAY_OF_MONTH, 1);
        last.add(Calendar.MONTH, -1);
        int year = last.get(Calendar.YEAR);
        // Calendar months count from 0, so 1 is added to get the month as written, e.g. May gives
        // 5.
        int month = last.get(Calendar.MONTH) + 1;
        // 3145728 bytes is 3 × 1048576, i.e. 3 MiB, used as the app's month flow, its total and
        // that day's flow.
        Data.SparedFlow saved = Data.SparedFlow.newBuilder()
                .setYear(year).setMonth(month)
                .addAppList(Data.SparedFlow.App.newBuilder().setPackageName("com.android.browser")
                        .setFlowThisMonth(3145728).setFlowTotal(3145728))
                .addDayList(Data.SparedFlow.Day.newBuilder()
                        .setDay(CalendarUtils.dayFrom_CalendarLocal(last)).setFlow(3145728))
                .build();
        // write returns false on failure; the file must be in place before init reads it.
        assertTrue(FileUtils.write(FileUtils.buildFullpathWithDataFile(".sf.data"), saved.toByteArray()));
        // The start loads it and finds the month changed.
        AppListController.getInstance().init(0);

        // The main page takes the pending report when it shows.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs what MainActivity posted to the main looper, so the report is stored before
        // InformationCenter is built.
        shadowOf(Looper.getMainLooper()).idle();

        InformationCenter centre = Robolectric.buildActivity(InformationCenter.class).setup().get();
        ListView list = (ListView) centre.findViewById(R.id.list_message);
        int position = -1;
        // Keeps the last row of type TYPE_MONTH_REPORT, since other messages may already be in the
        // shared list.
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            if (((InformationData) list.getAdapter().getItem(i)).type == InformationData.TYPE_MONTH_REPORT) {
                position = i;
            }
        }
        // The title uses the 1-based month, e.g. '5月节省报告' when last month was May.
        assertEquals(month + "月节省报告", ((InformationData) list.getAdapter().getItem(position)).title);
        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(TrafficReport.class.getName(), next.getComponent().getClassName());

        TrafficReport report = Robolectric.buildActivity(TrafficReport.class, next).setup().get();
        assertEquals(year + "-" + month + " 流量节省", ((TextView) report.findViewById(R.id.text_month)).getText().toString());
        // 3145728 bytes shown in M is 3145728 / 1048576 = 3, printed with two decimals as '3.00'.
        assertEquals("3.00", ((TextView) report.findViewById(R.id.text_traffic)).getText().toString());
        assertEquals("M", ((TextView) report.findViewById(R.id.text_traffic_unit)).getText().toString());
        ListView apps = (ListView) report.findViewById(R.id.list_app);
        // Only one package was in the saved file, so the list has one app row.
        assertEquals(1, apps.getAdapter().getCount());
    }
}
