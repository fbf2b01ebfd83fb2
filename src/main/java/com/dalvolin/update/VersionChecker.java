/*
 * Runs as a background thread that asks the server whether an update exists and posts the answer
 * through CheckHandler. The request goes to serverUrl + "/" + apiPath + "/get/update" with the
 * current version name. A reply whose Update is 1 is parsed into an UpdateInfo, and any other
 * value means no update. No data, or any exception such as a missing JSON key, yields MSG_FAILED.
 * setCallback must precede start(), since with a null callback run() sends nothing.
 */
package com.dalvolin.update;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.dalvolin.husubao.utils.HttpUtils;
import com.dalvolin.update.UpdateAgent.CheckCallback;
import com.dalvolin.update.UpdateAgent.UpdateInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker extends Thread {

	final static int MSG_UPDATE = 0;
	final static int MSG_NO_UPDATE = 1;
	final static int MSG_FAILED = 2;

	private String serverUrl = null;
	private String versionName = null;
	private String apiPath = null;
	CheckCallback callback = null;
	
	/**
	 * Created on the constructing thread, so CheckHandler invokes the callback there rather than
	 * on this worker thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new CheckHandler(this);
	
	public VersionChecker(String serverUrl, String versionName, String apiPath) {
		this.serverUrl = serverUrl;
		this.versionName = versionName;
		this.apiPath = apiPath;
	}
	
	public void setCallback(CheckCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		try {
			requestVersion();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_FAILED);
		}
	}

	private void requestVersion() throws JSONException {
		if (callback != null) {
			Map<String, String> postParams = new HashMap<String, String>();
			postParams.put("version", versionName);
			byte[] data = HttpUtils.executeHttpGet("vendorapp", versionName, serverUrl + "/" + apiPath + "/get/update", postParams);
			if (data == null) {
				handler.sendEmptyMessage(MSG_FAILED);
				return;
			}

			JSONObject json = new JSONObject(new String(data));
			
			UpdateInfo info = new UpdateInfo();
			int update = json.getInt("Update");
			if (update == 1) {
				info.versionName = json.getString("NewVer");
				info.size = json.getInt("NewSize");
				info.description = json.getString("Desc");
				info.downloadUrl = json.getString("DownUrl");
				info.md5 = json.getString("Md5");
				Message msg = handler.obtainMessage(MSG_UPDATE, info);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(MSG_NO_UPDATE);
			}
		}
	}

}
