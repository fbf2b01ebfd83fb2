/*
 * Base for data that is read from one file in the app's data directory and written back only when
 * changed. Subclasses supply the file name and the byte conversion; load() must run before save()
 * does anything.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.utils.FileUtils;

public abstract class FileBackedData {

	private boolean loaded = false;

	protected boolean dirty;

	protected abstract byte[] serialize();

	protected abstract void deserialize(byte[] buff);

	protected abstract String getFileName();

	public void load() {
		// The flag is set before reading, so a missing file is not retried and load() runs at most
		// once.
		if (!loaded) {
			loaded = true;
			byte[] allData = FileUtils.read(FileUtils
					.buildFullpathWithDataFile(getFileName()));
			if (allData != null) {
				deserialize(allData);

			}
		}
	}

	public void save() {
		// Skipping unloaded instances keeps a save from replacing the file with state that never
		// read it; write errors are swallowed and dirty is cleared whatever FileUtils.write
		// returns.
		if (loaded && dirty) {
			try {
				byte[] buff = serialize();
				FileUtils.write(
						FileUtils.buildFullpathWithDataFile(getFileName()),
						buff);
				dirty = false;
			} catch (Exception e) {
			}
		}
	}
}
