/*
 * Shows a page recommending another app and drives its download button through four states:
 * installed, APK downloaded but not installed, downloading, and not started. The state comes from
 * AppListController and UpdateAgent. updateButtonState picks the state when the view is created
 * and whenever refresh is called. While a download runs, it registers downloadListener with
 * UpdateAgent, and setProgress and showDownloading move the progress bar and lock the button.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.update.UpdateAgent;

public class FragmentRecommendGameMaster extends Fragment {

    /**
     * Package name checked to decide whether the recommended app is already installed.
     */
    private static final String GAME_MASTER_PACKAGE = "cn.wsds.gamemaster";
    ProgressBar progressBar;
    Button downloadButton;
    private TextView sizeText;
    /**
     * Created with the fragment and handed to UpdateAgent only while a download is in progress.
     */
    final UpdateAgent.UpdateCallback downloadListener =
            new RecommendDownloadListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.recommended_gamemaster, container, false);
        bindViews(result);
        updateButtonState();
        return result;
    }

    /**
     * The checks run in order: an installed app wins over a downloaded APK, which wins over a
     * running download. The size text is hidden once the app is installed or its APK exists, and
     * shown in both download states.
     */
    private void updateButtonState() {
        if (AppListController.isInstalled(GAME_MASTER_PACKAGE)) {
            downloadButton.setText("打开");
            sizeText.setVisibility(View.INVISIBLE);
            downloadButton.setEnabled(true);
        } else if (UpdateAgent.getApkPath(AppContext.getInstance()) != null) {
            downloadButton.setText("立即安装");
            sizeText.setVisibility(View.INVISIBLE);
            downloadButton.setEnabled(true);
        } else {
            if (UpdateAgent.isDownloading()) {
                downloadButton.setText("正在下载");
                // Re-attaching the callback lets a download started earlier keep reporting
                // progress to this fragment instance.
                UpdateAgent.setDownloadCallback(downloadListener);
                downloadButton.setEnabled(false);
            } else {
                downloadButton.setText("开始下载");
                downloadButton.setEnabled(true);
            }
            sizeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar's value; showDownloading sets the maximum to 100, so values run from 0 to 100.
     */
    final void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    private void bindViews(View root) {
        this.progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        this.downloadButton = (Button) root.findViewById(R.id.button_download);
        this.sizeText = (TextView) root.findViewById(R.id.text_pageage_size);
        ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollView);
        // Touches on the scroll view go to ConsumeTouchListener and button clicks go to
        // DownloadClickListener, both built with this fragment.
        scrollView.setOnTouchListener(new ConsumeTouchListener(this));
        downloadButton.setOnClickListener(new DownloadClickListener(this));
    }

    /**
     * Builds the download description with a fixed address, checksum and version name.
     */
    private UpdateAgent.UpdateInfo buildDownloadConfig() {
        UpdateAgent.UpdateInfo result = new UpdateAgent.UpdateInfo();
        result.downloadUrl = "http://download.example/d/jsq.apk";
        result.md5 = "A2540DD6D76C407B11E63623DFBBBB38";
        result.versionName = "1.1.1";
        return result;
    }

    /**
     * Prepares the bar for 0–100 progress and locks the button with the downloading label.
     */
    final void showDownloading() {
        this.progressBar.setMax(100);
        this.downloadButton.setEnabled(false);
        this.downloadButton.setText("正在下载");
    }

    /**
     * Public entry that re-runs the button state check for callers outside the fragment.
     */
    public void refresh() {
        updateButtonState();
    }

}
