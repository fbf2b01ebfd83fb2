package com.dalvolin.update;

import android.content.Context;
import android.util.Log;

import com.dalvolin.husubao.utils.Utils;

/**
 * 软件更新助手。
 * <ul>
 *   <li>该类应该单调用使用，直到调用reset</li>
 *   <li>使用流程：</li>
 *   <ol>
 *     <li>调用{@link #checkVersion}检查版本</li>
 *     <li>如果版本检查结果是Yes，调用{@link #startDownload}开始下载</li>
 *     <li>下载过程中，可以调用{@link #setDownloadCallback}修改回调，或者{@link #reset}取消下载</li>
 *     <li>下载完成之后，调用{@link #getApkPath}获取下载到的文件路径</li>
 *     <li>调用{@link #reset}释放所有资源</li>
 *  </ol>
 * </ul>
 * 
 */
public class UpdateAgent {

	public static final String testServerUrl = "http://test.example:8084";
	private static final String logTag = "UpdateAgent";
	private static final boolean debugFlag = true;
	
	private static VersionChecker checker = null;
	private static ApkDownloader downloader = null;

	/**
	 * 检查版本结果
	 */
	public enum CheckResult {
		Yes,
		No,
		Unknown
	}
	
	/**
	 * 更新信息
	 */
	public static class UpdateInfo {
		/** 更新版本号 */
		public String versionName;
		/** 安装包尺寸 */
		public int size;
		/** 更新描述 */
		public String description;
		/** 下载地址 */
		public String downloadUrl;
		/** 安装包MD5，字符串，形如："0B7A22A0F525F61D12F1969295A0CC4B" */
		public String md5;
	}
	
	/**
	 * 检查版本回调
	 *
	 */
	public interface CheckCallback {
		/**
		 * 执行完成检查版本
		 * @param result 结果
		 */
		void onResult(CheckResult result, UpdateInfo info);
	}

	/**
	 * 下载安装包回调
	 *
	 */
	public interface UpdateCallback {
		/** 开始下载 */
		void onStart();
		/**
		 * 每下载一点，都会触发
		 * @param progressPercent 进度百分比
		 */
		void onProgress(int progressPercent);
		/**
		 * 结束为止
		 * @param success 是否成功。如果下载失败或者MD5校验失败，都会返回false
		 */
		void onFinished(boolean success, String apkFilePath);
	}
	
	private UpdateAgent() {}
	
	/**
	 * 启动检查版本动作，该过程将在子线程中进行
	 * @param ctx Context
	 * @param serverUrl 服务器的URL基础路径
	 * @param apiPath api的路径，注意，前面没有 "/"
	 * @param callback 回调
	 */
	public static void checkVersion(Context ctx, String serverUrl, String apiPath, CheckCallback callback) {
		if (checker != null && checker.isAlive()) {
			if (debugFlag) {
				Log.i(logTag, String.format("更新线程已经在运行了，继续检查"));
			}
			checker.setCallback(callback);
		} else {
			String versionName = Utils.getVersionName(ctx);
			checker = new VersionChecker(serverUrl, versionName, apiPath);
			checker.setCallback(callback);
			checker.start();
		}
	}
	
	/**
	 * 如果新版更新包尚未下载，则启动下载动作；如果已经下载，则为返回该路径
	 * 该过程将在子线程中进行
	 * @param ctx Context
	 * @param callback 回调
	 */
	public static void startDownload(Context ctx, UpdateCallback callback) {
		if (downloader != null && downloader.isAlive()) {
			if (debugFlag) {
				Log.i(logTag, String.format("下载线程已经在运行了，继续下载"));
			}
			downloader.setCallback(callback);
		} else {
			downloader = new ApkDownloader(ctx);
			downloader.setCallback(callback);
			downloader.start();
		}
	}

	/**
	 * 取安装包本地文件的路径
	 * 该函数将在调用过程进行MD5校验
	 * @param ctx Context
	 * @return 如果已下载，并且校验通过，则返回安装包的绝对路径；否则，返回null
	 */
	public static String getApkPath(Context ctx) {
		return ApkDownloader.prepareApk(ctx);
	}

	/**
	 * 更新包下载过程是否还在继续
	 * @return true or false
	 */
	public static boolean isDownloading() {
		boolean result = downloader != null && downloader.isAlive();
		if (debugFlag && result) {
			Log.i(logTag, String.format("下载线程正在运行"));
		}
		return result;
	}
	
	/**
	 * 修改下载回调
	 * @param callback 回调对象
	 */
	public static void setDownloadCallback(UpdateCallback callback) {
		if (isDownloading()) {
			downloader.setCallback(callback);
		}
	}
	
	/**
	 * 中止、取消下载，释放掉所使用到的资源
	 * 在调用本函数后，各回调函数有可能还是会被调用
	 */
	public static void reset() {
		checker = null;
		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}
	}
	
}
