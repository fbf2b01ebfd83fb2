/*
 * Receives UpdateAgent download callbacks for the recommendation fragment. Start shows the
 * downloading state and progress is passed on. Finish either installs the APK or shows a toast
 * chosen by network state.
 */
package com.dalvolin.husubao.ui;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.update.UpdateAgent;

/**
 * 增值应用下载事件通知程序
 *
 */
class RecommendDownloadListener implements UpdateAgent.UpdateCallback {
	final FragmentRecommendGameMaster owner;

	RecommendDownloadListener(FragmentRecommendGameMaster owner) {
		this.owner = owner;
	}

	@Override
	public void onStart() {
		owner.showDownloading();
	}

	@Override
	public void onProgress(int progress) {
		this.owner.setProgress(progress);
	}

	@Override
	public void onFinished(boolean isSuc, String path) {
		if (isSuc) {
			// On success the button is relabelled to install, and installation starts right away
			// from the reported path.
			this.owner.downloadButton.setText("立即安装");
			// 执行安装
			UIUtils.installApp(AppContext.getInstance(), path);
		} else {
			if (NetManager.getInstance().isNetworkConnected()) {
				UIUtils.showToast(-1, "下载失败");
			} else {
				// 网络连接异常
				UIUtils.showToast(
						-1,
						this.owner
								.getResources()
								.getString(
										R.string.recommended_downloading_breakdown_cause));
			}
			this.owner.downloadButton.setText("开始下载");
		}
		// Both outcomes reset the progress bar and re-enable the download button, so the user can
		// retry or install.
		this.owner.progressBar.setProgress(0);
		this.owner.downloadButton.setEnabled(true);
	}
}
