/*
 * Tests that the speed-test history and the network-repair record store keep only their latest ten
 * records while counting every addition. It also checks that this state survives a re-read from
 * its file. Each test clears the singleton, adds more than ten records, then calls
 * FileCacheHelper.readAndVerify before checking.
 */
package com.dalvolin.husubao.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvolin.husubao.filecache.FileCacheHelper;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecord;
import com.dalvolin.husubao.ui.netrepair.NetRepairRecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoresTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void speedTestHistoryKeepsItsLastTenRecordsAndTheCount() {
        SpeedTestHistory history = SpeedTestHistory.INSTANCE;
        // The singleton is shared, so it is cleared first to keep records from other tests out of
        // the counts.
        history.clear();
        for (int i = 1; i <= 12; ++i) {
            history.add(new SpeedTestHistory.SpeedTestRecord(i, i * 1024, 30, 90, NetworkType.TYPE_WIFI, "wifi" + i));
        }
        // Loading as at start-up replaces the memory state with the file's.
        assertTrue(FileCacheHelper.readAndVerify(history));
        // 12 adds give a count of 12, but only records 3 to 12 remain, oldest first. Index 0 has
        // time 3, and index 9 has the last record's speed, 12 * 1024.
        assertEquals(12, history.getTotalCount());
        assertEquals(10, history.size());
        assertEquals(3, history.get(0).time);
        assertEquals(12 * 1024, history.get(9).speed);
        assertEquals("wifi12", history.get(9).netType.name);
    }

    @Test
    public void netRepairStoreKeepsItsLastTenRecordsAndTheCount() {
        NetRepairRecordStore store = NetRepairRecordStore.INSTANCE;
        store.clear();
        for (int i = 1; i <= 11; ++i) {
            store.add(new NetRepairRecord(i, NetRepairRecord.STATE_SUCCESS, NetworkType.TYPE_WIFI, "wifi" + i));
        }
        assertTrue(FileCacheHelper.readAndVerify(store));
        assertEquals(11, store.getCount());
        assertEquals(10, store.toList().size());
        // With 11 adds only the first is dropped, so the oldest kept record has time 2.
        assertEquals(2, store.toList().get(0).time);
        assertEquals("wifi11", store.toList().get(9).network.name);
    }
}
