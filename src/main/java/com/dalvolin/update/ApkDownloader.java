/*
 * Runs as a background thread that downloads the app's update APK and reports back through a
 * handler. run() asks the version service for the new version, download URL and MD5. It then
 * reuses an existing file whose MD5 already matches, resumes a partial file with the same MD5, or
 * deletes a stale file and downloads afresh, and it verifies the result before sending onFinished.
 * The MD5 last seen is kept in UpdateStore, which is also what the static prepareApk checks
 * against. setCallback must be called before start(), since run() does nothing while callback is
 * null.
 */
package com.dalvolin.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvolin.husubao.config.AppConfig;
import com.dalvolin.husubao.utils.HttpUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.Utils;
import com.dalvolin.update.UpdateAgent.UpdateCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkDownloader extends Thread {

	/**
	 * Message codes shared with DownloadHandler, which maps them to onStart, onProgress and
	 * onFinished.
	 */
	final static int MSG_CHECK_START = 1;
	final static int MSG_PROGRESS = 2;
	final static int MSG_FINISHED = 3;

	private final static String updateDirName = "/vendor/update";
	
	private static final String logTag = "DownloadThread";
	private static final boolean debug = true;
	
	private String versionName;
	private String newVersion;
	private String md5;
	private String downloadUrl;
	private final String versionUrl = "https://game.example/get_version/version.json";
	private String packageName;
	private UpdateStore store;
	/**
	 * Volatile because cancel() is called from another thread while the read loop in downloadFile
	 * polls this flag.
	 */
	private volatile boolean cancelled = false;
	UpdateCallback callback = null;
	
	private boolean externalStorage = false;
	private File updateDir = null;
	private File apkFile = null;

	/**
	 * Throttles progress messages: reportProgress posts at most one per 300 ms window.
	 */
	private long lastReportTime = System.currentTimeMillis();
	
	/**
	 * Created on the thread that constructs this object, so callbacks run on that thread's looper
	 * rather than on the download thread.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new DownloadHandler(this);
	
	public ApkDownloader(Context context) {
		store = new UpdateStore(context);
		versionName = Utils.getVersionName(context);
		packageName = AppConfig.appPackageName;

		// With external storage mounted the APK goes under the external storage root, otherwise
		// into a private app directory; the file name is the package name plus ".apk".
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			externalStorage = true;
			updateDir = new File(Environment.getExternalStorageDirectory(),
					updateDirName);
		} else {
			updateDir = context.getDir("update", Context.MODE_PRIVATE);
		}

		apkFile = new File(updateDir.getPath(), packageName + ".apk");
		

	}

	public void setCallback(UpdateCallback callback) {
		this.callback = callback;
	}
	
	// 检查既有的安装包，如果有且合法，返回文件路径
	public static String prepareApk(Context context) {
		// Builds a temporary downloader only to resolve the same file path and stored MD5; a
		// missing file or a digest mismatch gives null.
		ApkDownloader downloader = new ApkDownloader(context);
		File f = downloader.getApkFile();
		boolean valid = downloader.verifyMd5(f, downloader.store.getLastMd5());
		return valid ? f.getPath() : null;
	}
	
	public File getApkFile() {
		return apkFile;
	}

	public void cancel() {
		cancelled = true;
	}
	
	@Override
	public void run() {
		try {
			if (callback != null) {
				handler.sendEmptyMessage(MSG_CHECK_START);
				if (fetchVersionInfo() == false) {
					sendResult(false, null);
					return;
				}
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}

				// With the same stored MD5, a file that already verifies is returned without
				// downloading, and an unverified file falls through so the download resumes from
				// its length. With a new MD5, the MD5 is stored and the old file is deleted first,
				// so a later run resumes instead of mixing versions.
				boolean sameMd5 = store.getLastMd5().equals(md5);
				if (sameMd5) {
					if (apkFile.exists()) {
						if (verifyMd5(apkFile, md5)) {
							sendResult(true, apkFile.getPath());
							return;
						}
					}
				} else {
					store.setLastMd5(md5);
					apkFile.delete();
				}
				// A file that fails verification is deleted so the next attempt starts from zero
				// rather than appending to bad data.
				boolean b = downloadFile(downloadUrl, apkFile);
				if (b) {
					b = verifyMd5(apkFile, md5);
					if (b == false) {
						apkFile.delete();
					}
				}
				sendResult(b, apkFile.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendResult(false, null);
		}
	}

	
	/**
	 * Returns false when the request yields no data; getString throws JSONException for a missing
	 * key, which run() turns into a failure result.
	 */
	private boolean fetchVersionInfo() throws JSONException {
		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("version", versionName);
		byte[] data = HttpUtils.executeHttpGet("vendorapp", versionName, versionUrl, null);
		if (data == null) {
			return false;
		}
		String strData = new String(data);
		JSONObject json = new JSONObject(strData);
		newVersion = json.getString("NewVer");
		downloadUrl = json.getString("DownUrl");
		md5 = json.getString("Md5");
		if (newVersion == null || downloadUrl == null || md5 == null) {
			return false;
		}

		return true;
	}

	private boolean downloadFile(String fullPath, File fileOut) throws Exception {
		long startPos = 0;
		long total = 0;
		long downLoadFileSize = 0;

		InputStream is = null;
		FileOutputStream fOutStream = null;
		HttpURLConnection con = null;
		
		try{
			URL url = new URL(fullPath);
			con = (HttpURLConnection) url.openConnection();
			// 设置请求的User-Agent
			con.setRequestProperty("User-Agent", "VendorUpdateAgent");
			
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			
			// An existing file is treated as a partial download: output appends and a Range header
			// asks for the rest, e.g. a 1000000-byte file requests "bytes=1000000-".
			if (fileOut.exists()) {
				startPos = fileOut.length();
				downLoadFileSize = startPos;
				fOutStream = new FileOutputStream(fileOut, true);
				con.setRequestProperty("RANGE", "bytes=" + startPos + "-");
			} else {
				createApkFile(externalStorage, fileOut);
				fOutStream = new FileOutputStream(fileOut, true);
			}
			
			int responseCode = con.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
				if (responseCode == HttpURLConnection.HTTP_OK && startPos > 0) {
					// 服务器忽略了RANGE请求，重新写入完整文件
					fOutStream.close();
					fOutStream = new FileOutputStream(fileOut, false);
					startPos = 0;
					downLoadFileSize = 0;
				}
				// For a 206 reply the content length covers only the remaining bytes, so startPos
				// is added: 1000000 on disk plus 3000000 remaining gives total 4000000. An unknown
				// length (-1) leaves total negative and suppresses progress.
				total = con.getContentLength();
				if (total >= 0 && startPos > 0) {
					total += startPos;
				}
				is = con.getInputStream();
			} else if (responseCode == 416) {
				// 请求的范围无效，视为文件已下载完整
				return true;
			} else {
				throw new Exception("fail!");
			}

			int len = 0;
			byte[] bytes = new byte[4096];
			// Stops on cancel or end of stream; a cancelled partial file stays on disk for a later
			// resume.
			while (!cancelled && (len = is.read(bytes)) > 0) {
				fOutStream.write(bytes, 0, len);
				downLoadFileSize += len;
				if (total > 0) {
					reportProgress(downLoadFileSize, total);
				}
			}
		} finally {
			if (debug) {
				Log.i(logTag, String.format("finally:已下载：%d, 总大小：%d", downLoadFileSize, total));
			}
			if (con != null) {
				con.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fOutStream != null) {
				fOutStream.close();
			}
		}

		// With a known size, success means the byte count reached total exactly; with an unknown
		// size it means the loop was not cancelled. A 416 reply returns true earlier, leaving the
		// MD5 check in run() to decide.
		return total > 0 ? downLoadFileSize == total : !cancelled;
	}
	
	private void reportProgress(long current, long total) {
		// Multiplies before dividing in long arithmetic: 1500000 of 4000000 bytes gives 37.
		int progress = (int) ((100 * current) / total);
		if (debug) {
			Log.i(logTag, String.format("百分比:%d%%，已下载：%d, 总大小：%d", progress, current, total));
		}
		long now = System.currentTimeMillis();
		if (now - lastReportTime > 300) {
			lastReportTime = now;
			Message msg = handler.obtainMessage();
			msg.what = MSG_PROGRESS;
			msg.arg1 = progress;
			handler.sendMessage(msg);
		}
	}

	private void sendResult(boolean b, String path) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_FINISHED;
		// Success travels as 1 or 0 in arg1; path is null when fetching the version fails.
		msg.arg1 = b ? 1 : 0;
		msg.obj = path;
		handler.sendMessage(msg);
	}

	/** 
	 * 检查文件MD5码是否合法 
	 */  
	private boolean verifyMd5(File file, String md5) {  
	    // The hex digest is compared case-insensitively with the expected MD5; any exception while
	    // reading gives false.
	    if (!file.exists()) {
	        return false;
	    }
	    FileInputStream in = null;
	    MessageDigest digest;
	    int c;
	    byte[] bytes = new byte[1024];
	    try {
	        in = new FileInputStream(file.getPath());
	        digest = MessageDigest.getInstance("MD5");
	        while ((c = in.read(bytes)) > 0) {
	            digest.update(bytes, 0, c);
	        }
	        in.close();
	        String d = StringUtils.toHexString(digest.digest());
	        return d.equalsIgnoreCase(md5);
	    } catch (Exception e) {
	        Log.e(logTag, "isFileMD5Valid出错了");  
	    }  
	    return false;  
	}

	/**
	 * 创建APK文件
	 * 
	 * @param external 是否位于外部存储
	 * @param apkFile 要创建的文件
	 */
	private void createApkFile(boolean external, File apkFile) {
		try {
			apkFile.createNewFile();
			// Only the private-directory file gets mode 644 through a separate chmod process,
			// making it readable by other users; the process is started but not waited on, and
			// IOExceptions are only printed.
			if (external) {
				// 现实文件夹是没法修改权限的
			} else {
				String command1 = "chmod";
				String command2 = "644";
				String command3 = apkFile.getPath();

				String[] cmd = { command1, command2, command3 };
				ProcessBuilder builder = new ProcessBuilder(cmd);
				builder.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
