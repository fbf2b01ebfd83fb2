package com.dalvolin.husubao.data;

import android.os.Parcel;
import android.os.Parcelable;

class LockScreenFlowInfoCreator implements Parcelable.Creator<LockScreenFlowInfo> {
	@Override
	public LockScreenFlowInfo createFromParcel(Parcel source) {
		return readFromParcel(source);
	}

	@Override
	public LockScreenFlowInfo[] newArray(int size) {
		return createArray(size);
	}


	/**
	 * The read order must match the write order: one int for the uid, then five longs for spared,
	 * mobile rx, mobile tx, wifi rx and wifi tx. Changing only one side shifts every later field.
	 */
	public LockScreenFlowInfo readFromParcel(Parcel s) {
		final LockScreenFlowInfo result = new LockScreenFlowInfo();
		result.setUid(s.readInt());
		result.setSpareFlow(s.readLong());
		result.setMobileRxBytes(s.readLong());
		result.setMobileTxBytes(s.readLong());
		result.setWifiRxBytes(s.readLong());
		result.setWifiTxBytes(s.readLong());
		return result;
	}

	public LockScreenFlowInfo[] createArray(int size) {
		return new LockScreenFlowInfo[size];
	}

}
