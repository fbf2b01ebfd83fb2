/*
 * Tests that per-app and per-day traffic counts kept by FlowStore survive a flush and a fresh
 * load. It also tests that data saved for an earlier month turns into a MonthlyReport on the next
 * addFlow. Each test builds the store with create and calls ensureLoaded before any add or query.
 * The second test seeds the saved file directly with a protobuf SparedFlow record.
 */
package com.dalvolin.husubao.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import com.dalvolin.husubao.DynamicRecerver;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FlowStoreTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DynamicRecerver.init();
    }

    @Test
    public void savedTrafficSurvivesFlushAndReload() {
        FlowStore store = FlowStore.create();
        store.ensureLoaded();
        store.addFlow("com.android.browser", 3000);
        // flush writes the counts to disk, and a second store created afterwards reads them back.
        // The 3000 must then show in the app's total, its month, today's day entry and the month
        // sum.
        store.flush();

        FlowStore reloaded = FlowStore.create();
        reloaded.ensureLoaded();
        assertEquals(3000, reloaded.getAppTotalFlow("com.android.browser"));
        assertEquals(3000, reloaded.getAppMonthFlow("com.android.browser"));
        assertEquals(3000, reloaded.getDayFlow(CalendarUtils.todayLocal()));
        assertEquals(3000, reloaded.getMonthTotal());
    }

    @Test
    public void lastMonthRollsOverIntoAMonthlyReport() {
        // Day 1 of last month is used, so the seeded day entry falls on a date that every month
        // has. Calendar.MONTH counts from 0, so January becomes 1 after the +1.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        int year = lastMonth.get(Calendar.YEAR);
        int month = lastMonth.get(Calendar.MONTH) + 1;
        Data.SparedFlow saved = Data.SparedFlow.newBuilder()
                .setYear(year).setMonth(month)
                .addAppList(Data.SparedFlow.App.newBuilder()
                        .setPackageName("com.android.email").setFlowThisMonth(500).setFlowTotal(800))
                .addDayList(Data.SparedFlow.Day.newBuilder()
                        .setDay(CalendarUtils.dayFrom_CalendarLocal(lastMonth)).setFlow(500))
                .build();
        // Written straight to the file the store reads at load, as if a run last month had saved
        // it.
        FileUtils.write(FileUtils.buildFullpathWithDataFile(".sf.data"), saved.toByteArray());

        FlowStore store = FlowStore.create();
        store.ensureLoaded();
        // The first addFlow after the month changed returns the report for the saved month. The
        // email app's 500 for that month becomes both the report's spared total and its top entry.
        MonthlyReport report = store.addFlow("com.android.browser", 100);

        assertNotNull(report);
        assertEquals(year, report.year);
        assertEquals(month, report.month);
        assertEquals(500, report.spared);
        SparedAppList.SparedApp top = report.getAppSparedList().iterator().next();
        assertEquals("com.android.email", top.packageName);
        assertEquals(500, top.spared);
        // After the rollover the app's month count restarts at 0, while its all-time total of 800
        // stays. The finished month stays readable through loadMonth.
        assertEquals(0, store.getAppMonthFlow("com.android.email"));
        assertEquals(800, store.getAppTotalFlow("com.android.email"));
        assertEquals(500, FlowStore.loadMonth(year, month).getMonthFlow(lastMonth));
    }
}
