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
	 * The read order must match the write order: one int for the state, then five longs for start,
	 * end, total, used and spared. Changing only one side shifts every later field.
	 */
	public LockScreenFlowInfo readFromParcel(Parcel s) {
		final LockScreenFlowInfo result = new LockScreenFlowInfo();
		result.setState(s.readInt());
		result.setStartTime(s.readLong());
		result.setEndTime(s.readLong());
		result.setTotalFlow(s.readLong());
		result.setUsedFlow(s.readLong());
		result.setSparedFlow(s.readLong());
		return result;
	}

	public LockScreenFlowInfo[] createArray(int size) {
		return new LockScreenFlowInfo[size];
	}

}
