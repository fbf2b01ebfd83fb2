package com.dalvolin.husubao.data;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockScreenFlowInfoTest {

    @Test
    public void flowInfoComesBackFromItsParcelUnchanged() {
        Parcel parcel = Parcel.obtain();
        new LockScreenFlowInfo(10123, 700, 100, 50, 300, 20).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LockScreenFlowInfo info = LockScreenFlowInfo.CREATOR.createFromParcel(parcel);
        assertEquals(10123, info.getUid());
        assertEquals(700, info.getSpareFlow());
        assertEquals(150, info.getMobileTotalBytes());
        assertEquals(470, info.getTotalBytes());
        parcel.recycle();
    }
}
