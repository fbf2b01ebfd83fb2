/*
 * Forwards download events from UpdateAgent to a RecommendDialog. On start it switches the dialog
 * to its progress view, and each progress call updates the bar. On finish it closes the dialog,
 * then either installs the downloaded APK or shows a toast whose text depends on whether the
 * network is connected.
 */
package com.dalvolin.husubao.ui.dialog;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.update.UpdateAgent;

class DownloadCallback implements UpdateAgent.UpdateCallback {

    final RecommendDialog dialog;

    DownloadCallback(RecommendDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onStart() {
        this.dialog.showDownloading();
    }

    @Override
    public void onProgress(int percent) {
        this.dialog.updateProgress(percent);
    }

    @Override
    public void onFinished(boolean success, String apk) {
        this.dialog.dismissDialog();
        if (success) {
            UIUtils.installApp(this.dialog.getContext(), apk);
        } else {
            if (NetManager.getInstance().isNetworkConnected()) {
                UIUtils.showToast(-1, "下载失败，精品推荐内可重新下载哦");
            } else {

                UIUtils.showToast(-1, this.dialog.getContext().getResources().getString(R.string.recommended_downloading_breakdown_cause));
            }
        }
    }

}
