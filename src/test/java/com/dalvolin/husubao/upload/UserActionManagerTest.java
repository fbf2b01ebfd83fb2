/*
 * Checks that a recorded user action reaches its data file after a flush. The test loads the
 * manager, records action 28 with int 10 and requests a flush, then polls the file until it parses
 * and holds that pair.
 */
package com.dalvolin.husubao.upload;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalvolin.husubao.DynamicRecerver;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FileUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserActionManagerTest {

    /**
     * True only when the bytes parse as a UserActionList with an entry matching both the action
     * and the int parameter. Null or unparsable bytes give false, so the caller keeps polling.
     */
    private static boolean hasAction(byte[] file, int action, int intParam) {
        if (file == null) {
            return false;
        }
        Data.UserActionList list;
        try {
            list = Data.UserActionList.parseFrom(file);
        } catch (InvalidProtocolBufferException e) {
            return false; // still being written
        }
        for (Data.UserAction a : list.getListList()) {
            if (a.getAction() == action && a.getIntParam() == intParam) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void queuedActionsArePersistedOnFlush() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DynamicRecerver.init();
        UserActionManager.INSTANCE.requestLoad();
        UserActionManager.INSTANCE.recordValue(28, 10);
        UserActionManager.INSTANCE.requestFlush();

        String path = FileUtils.buildFullpathWithDataFile(".ua.data");
        boolean saved = false;
        // Polls up to 100 times, 50 ms apart, giving the write about 5 s before the assertion
        // fails.
        for (int i = 0; i < 100 && !saved; ++i) {
            Thread.sleep(50);
            saved = hasAction(FileUtils.read(path), 28, 10);
        }
        assertTrue(saved);
    }
}
