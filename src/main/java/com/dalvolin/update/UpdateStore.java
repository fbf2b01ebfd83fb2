/*
 * Keeps update state in the private "update" SharedPreferences. setValue removes the key for null,
 * writes Boolean, Integer, String or Long values, throws for any other type, and commits
 * synchronously.
 */
package com.dalvolin.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateStore {

	private static final String lastMd5Key = "last_md5";
	private static final String lastCompletedKey = "last_completed";
	private SharedPreferences prefs;
	
	public UpdateStore(Context context) {
		prefs = context.getSharedPreferences("update", Context.MODE_PRIVATE);
	}
	
	private void setValue(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof String) {
			editor.putString(key, value.toString());
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			throw new RuntimeException(String.format("setValue(\"%s\", %s) not implemented", key, value.getClass().getName()));
		}
		editor.commit();
	}
	
	public void setLastMd5(String md5) {
		setValue(lastMd5Key, md5);
	}
	
	public String getLastMd5() {
		// Until an MD5 is stored the fallback "0.0" is returned, which no hex digest can equal, so
		// prepareApk gives null until a server MD5 has been saved.
		return prefs.getString(lastMd5Key, "0.0");
	}

	public void setLastCompleted(boolean b) {
		setValue(lastCompletedKey, b);
	}
	
	public boolean isLastCompleted() {
		return prefs.getBoolean(lastCompletedKey, false);
	}
}
