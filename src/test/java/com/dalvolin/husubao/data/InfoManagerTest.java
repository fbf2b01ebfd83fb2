/*
 * Tests that InfoManager keeps its messages, their read flags and its deletions across a restart.
 * restart builds a fresh manager and calls load, so each call reads back whatever the previous
 * manager saved.
 */
package com.dalvolin.husubao.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A new manager, as after a restart of the app. */
    private static InfoManager restart() throws Exception {
        // The no-argument constructor is not public, so reflection makes it callable here to get a
        // separate instance.
        Constructor<InfoManager> c = InfoManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        InfoManager manager = c.newInstance();
        manager.load();
        return manager;
    }

    @Test
    public void messagesAreKeptMarkedReadAndDeletedAcrossAReload() throws Exception {
        InfoManager manager = restart();
        InformationData qa = new InformationData(null, InformationData.TYPE_QA, "问答", "内容", 1000L);
        // A month-report message carries its MonthlyReport, whose spared value of 4096 must come
        // back after the reload.
        InformationData report = InformationData.fromMonthReport(new MonthlyReport(2016, 3, 4096, null));
        InformationData kill = new InformationData(null, InformationData.TYPE_SERVICE_KILL, "中断", "", 2000L);
        assertTrue(manager.addInfo(qa));
        assertTrue(manager.addInfo(report));
        assertTrue(manager.addInfo(kill));
        assertTrue(manager.updateInfo(qa.uuid, true));
        manager.removeInfo(kill.uuid);

        InfoManager reloaded = restart();
        // Three messages were added and one removed, so two remain. qa was marked read, which
        // leaves only the report unread.
        assertEquals(2, reloaded.size());
        assertEquals(1, reloaded.getUnreadCount());
        assertTrue(reloaded.getInfo(qa.uuid).isRead());
        assertEquals("问答", reloaded.getInfo(qa.uuid).title);
        assertEquals(4096, reloaded.getInfo(report.uuid).getLastMonthReport().spared);
        assertNull(reloaded.getInfo(kill.uuid));
    }
}
