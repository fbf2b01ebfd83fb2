/*
 * Offers a download of a recommended app and shows its progress in one dialog that switches
 * between two states. In the ready state, the message and a download button are shown. A click
 * calls UpdateAgent.startDownload with a DownloadCallback, whose onStart switches to the
 * downloading state with the progress bar and a cancel button. Cancelling, by the button or the
 * back key, resets UpdateAgent and dismisses the dialog. The click listener's state field must
 * match what is shown, so showReady and showDownloading update both together.
 */
package com.dalvolin.husubao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.update.UpdateAgent;
import com.umeng.analytics.MobclickAgent;

public class RecommendDialog extends Dialog {

    /**
     * Field initializers run after the Dialog constructor returns but before init(), so this
     * callback exists before any click can start a download.
     */
    private final UpdateAgent.UpdateCallback downloadCallback = new DownloadCallback(this);
    private TextView messageView;
    private TextView progressText;
    private ProgressBar progressBar;
    private View progressGroup;
    private Button actionButton;
    /**
     * Created in bindViews. showReady calls into it, so it must run after bindViews, as init does.
     */
    private DownloadClickListener clickListener;

    public RecommendDialog(Context context) {
        this(context, R.style.AppDialogTheme);
    }

    public RecommendDialog(Context context, int theme) {
        super(context, theme);
        this.init();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key calls cancelDownload in either state; it resets UpdateAgent and dismisses,
        // and super then handles the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.cancelDownload();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void init() {
        bindViews();
        showReady();
    }

    private void bindViews() {
        this.setContentView(R.layout.dialog_recommend_gamemaster);
        this.messageView = (TextView) findViewById(R.id.text_mess);
        this.messageView.setText(R.string.content_recommend_gamemaster);
        this.progressText = (TextView) findViewById(R.id.text_progress);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressGroup = findViewById(R.id.group_progress);
        this.actionButton = (Button) findViewById(R.id.button);

        this.clickListener = new DownloadClickListener();
        this.actionButton.setOnClickListener(this.clickListener);
    }

    private void cancelDownload() {
        UpdateAgent.reset();
        dismissDialog();
    }

    final void dismissDialog() {
        dismiss();
    }

    private void showReady() {
        this.progressGroup.setVisibility(View.INVISIBLE);
        this.messageView.setVisibility(View.VISIBLE);
        this.clickListener.setStateStart();
        // Outside taps may close the dialog only before a download starts; showDownloading turns
        // this off while the transfer runs.
        this.setCanceledOnTouchOutside(true);
        this.actionButton.setText("立即下载");
    }

    final void showDownloading() {
        this.progressGroup.setVisibility(View.VISIBLE);
        this.messageView.setVisibility(View.INVISIBLE);
        this.clickListener.setStateCancel();
        this.setCanceledOnTouchOutside(false);
        this.actionButton.setText("取消下载");
    }

    final void updateProgress(int percent) {
        // The %% produces a literal percent sign, so 42 is shown as the label text followed by
        // 42%.
        this.progressText.setText(String.format("下载%d%%", percent));
        this.progressBar.setProgress(percent);
    }

    private final class DownloadClickListener implements View.OnClickListener {
        private static final int STATE_START = 0;
        private static final int STATE_CANCEL = 1;
        private int state = STATE_START;

        public void setStateStart() {
            this.state = STATE_START;
        }

        public void setStateCancel() {
            this.state = STATE_CANCEL;
        }

        @Override
        public void onClick(View v) {
            switch (this.state) {
                case STATE_START:
                    MobclickAgent.onEvent(AppContext.getInstance(), "click_download_gamemaster");
                    // The analytics event is sent on every click in the ready state, including
                    // clicks when the network is down.
                    if (!NetManager.getInstance().isNetworkConnected()) {
                        UIUtils.showToast(-1, getContext().getResources().getString(R.string.recommended_download_breakdown_cause));
                    } else {
                        this.startDownload();
                    }
                    break;
                case STATE_CANCEL:
                    cancelDownload();
                    break;
                default:
                    break;
            }
        }

        private void startDownload() {
            // The listener's state changes to cancel only when the callback's onStart calls
            // showDownloading, not here.
            UpdateAgent.startDownload(getContext(), downloadCallback);
        }
    }
}
