/*
 * Handles a tap on the download button in up to three steps. If the target package is installed,
 * it is launched. Otherwise, if UpdateAgent reports a stored APK path, that file is installed.
 * Otherwise a download is started when the network is connected, or a toast explains why it cannot
 * start.
 */
package com.dalvolin.husubao.ui;

import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.utils.ProcessLauncher;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.update.UpdateAgent;

/**
 * “下载”按键监听
 *
 */
class DownloadClickListener implements View.OnClickListener {
	final FragmentRecommendGameMaster fragment;

	DownloadClickListener(FragmentRecommendGameMaster fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		final AppContext app = AppContext.getInstance();
		if (AppListController
				.isInstalled("cn.wsds.gamemaster")) {
			// 已安装该应用
			ProcessLauncher.execute(app, "cn.wsds.gamemaster");
		} else {
			// A null path sends control to the download branch; a non-null path is installed
			// directly, without a second download.
			String apkPath = UpdateAgent.getApkPath(app);
			if (apkPath != null) {
				// 之前已经下载过该应用，执行安装
				UIUtils.installApp(app, apkPath);
			} else {
				// A download needs a connected network. Progress and completion come back through
				// the fragment's downloadListener.
				if (NetManager.getInstance().isNetworkConnected()) {
					// 判断是网络是否已经连接
					UpdateAgent.startDownload(app, this.fragment.downloadListener);
				} else {
					// 网络连接异常
					UIUtils.showToast(
							-1,
							(this.fragment.getResources().getString(R.string.recommended_download_breakdown_cause)));
				}
			}
		}
	}
}
