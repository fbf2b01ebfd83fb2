/*
 * Collects a feedback message, an optional contact and an optional app name, and posts them as a
 * serialized protobuf message on a background executor. The screen also shows a collapsible list
 * of earlier feedback records from FeedbackRecordStore. SubmitClickListener checks the input and
 * the network, builds a FeedbackRecord, disables the submit button and starts FeedbackSubmitTask.
 * The task's result handler re-enables the button, hides the progress bar, and on success clears
 * the inputs. recordsExpanded is shared by the records switch, the home item and the back key, and
 * the last two collapse the panel before the screen may close.
 */
package com.dalvolin.husubao.ui;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.FeedbackManager;
import com.dalvolin.husubao.data.FeedbackRecord;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.ui.adapter.FeedbackRecordAdapter;
import com.dalvolin.husubao.ui.ThreadPools;
import com.dalvolin.husubao.ui.view.ConfirmDialog;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.husubao.utils.Utils;

import java.util.List;

public class Feedback extends BaseActivity {

    // 反馈相关的控件
    private EditText contactInput;
    private EditText messageInput;
    private EditText appInput;
    private ProgressBar progressBar;

    private View submitButton;
    private ImageView recordsSwitch;
    private ImageView noRecordsImage;
    private ListView recordsList;
    private View recordsGroup;
    private View noRecordsText;

    /**
     * Whether the records panel is open; while this is true, the back key and the home item close
     * the panel instead of leaving the screen.
     */
    private boolean recordsExpanded = false;

    private FeedbackRecordAdapter recordsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback);
        setTitleText("用户反馈");
        contactInput = (EditText) findViewById(R.id.feedback_contact);
        appInput = (EditText) findViewById(R.id.edit_add_support_app);
        messageInput = (EditText) findViewById(R.id.feedback_msg);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_feedback);
        submitButton = findViewById(R.id.feedback_submit);
        submitButton.setOnClickListener(new SubmitClickListener());
        recordsSwitch = (ImageView) findViewById(R.id.image_records_switch);
        noRecordsImage = (ImageView) findViewById(R.id.image_no_feedback_records);
        recordsList = (ListView) findViewById(R.id.list_records);
        recordsGroup = findViewById(R.id.records_group);
        noRecordsText = findViewById(R.id.text_no_feedback_records);
        // Opening the screen marks feedback as read. The records panel starts expanded only when
        // the record store reports itself available; otherwise it stays as the layout defines it.
        FeedbackManager.Holder.INSTANCE.markRead();
        if (FeedbackRecord.FeedbackRecordStore.INSTANCE.isAvailable()) {
            loadRecords();
            setRecordsVisible(true);
            recordsExpanded = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            if (recordsExpanded) {
                // Home collapses an open records panel instead of leaving; a press with the panel
                // already closed finishes the activity.
                recordsExpanded = !recordsExpanded;
                setRecordsVisible(recordsExpanded);
            } else
                finish();
            return true;
        }
        // Other items are also reported as handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs a user-action value pair on every resume.
        UserActionManager.INSTANCE.recordValue(14, 16);
    }

    /**
     * Handles clicks by view id and acts only on the records switch. It toggles the panel and
     * reloads the records each time, even when collapsing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_records_switch:
            recordsExpanded = !recordsExpanded;
            setRecordsVisible(recordsExpanded);
            loadRecords();
            break;
        }
    }

    /**
     * Swaps the switch icon and shows or hides the whole records group; the list contents are left
     * to loadRecords.
     */
    private void setRecordsVisible(boolean visible) {
        if (visible) {
            recordsSwitch.setImageResource(R.drawable.retroaction_bg_spread);
            recordsGroup.setVisibility(View.VISIBLE);
        } else {
            recordsSwitch.setImageResource(R.drawable.retroaction_bg_retract);
            recordsGroup.setVisibility(View.GONE);
        }
    }

    private void loadRecords() {
        FeedbackRecord.FeedbackRecordStore store = FeedbackRecord.FeedbackRecordStore.INSTANCE;
        List<FeedbackRecord> list = store.getRecords();
        // A null or empty list shows the placeholder text and image instead of the list, and
        // leaves the records unmarked as viewed.
        if (list == null || list.isEmpty()) {
            noRecordsText.setVisibility(View.VISIBLE);
            noRecordsImage.setVisibility(View.VISIBLE);
            recordsList.setVisibility(View.GONE);
        } else {
            noRecordsText.setVisibility(View.GONE);
            noRecordsImage.setVisibility(View.GONE);
            recordsList.setVisibility(View.VISIBLE);
            // The adapter is created once and afterwards only given the new list, so repeated
            // loads reuse the same ListView binding.
            if (recordsAdapter == null) {
                recordsAdapter = new FeedbackRecordAdapter(this, list);
                recordsList.setAdapter(recordsAdapter);
            } else {
                recordsAdapter.setRecords(list);
            }
            // Selecting the position equal to the list size moves the list toward its last record.
            recordsList.setSelection(list.size());
            // Only a non-empty load marks the stored records as viewed.
            store.markViewed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (recordsExpanded) {
                recordsExpanded = !recordsExpanded;
                setRecordsVisible(recordsExpanded);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 提交反馈的按钮监听器 */
    private class SubmitClickListener implements View.OnClickListener {

        /**
         * Text of the last toast shown and when it was shown, used to drop repeated identical
         * toasts.
         */
        private String lastToastMessage;
        private long lastToastTime;

        /**
         * Drops a toast whose text equals the last one shown less than 3000 ms ago; the time is
         * updated only when a toast is actually shown. For example, the same text is shown at 0
         * ms, dropped at 2000 ms and shown again at 3100 ms, while a different text is always
         * shown.
         */
        private void showThrottledToast(int tag, String message) {
            long now = SystemClock.elapsedRealtime();
            if (StringUtils.isStringEqual(message, lastToastMessage)) {
                if (now - lastToastTime < 3000) {
                    return;
                }
            } else {
                lastToastMessage = message;
            }
            lastToastTime = now;
            UIUtils.showToast(tag, message, Toast.LENGTH_SHORT);
        }

        @Override
        public void onClick(View v) {
            String textMessage = messageInput.getText().toString().trim();
            if (TextUtils.isEmpty(textMessage)) {
                // Writing the trimmed text back clears input that held only whitespace.
                messageInput.setText(textMessage);
                showThrottledToast(8, "您还没有发表意见哦");
                return;
            }
            // 如果当前网络不可用
            if (!NetManager.instance.isNetworkConnected()) {
                showThrottledToast(9, "当前网络不可用，请稍后重试");
                return;
            }
            String contact = contactInput.getText().toString().trim();
            String app = appInput.getText().toString().trim();

            String contentString;
            if (TextUtils.isEmpty(app)) {
                contentString = textMessage;
            } else {
                // The app name follows a newline and an ampersand; for example, message "slow" and
                // app "Browser" yield "slow\n&Browser".
                contentString = String.format("%s\n&%s", textMessage, app);
            }
            FeedbackRecord am = FeedbackRecord.create(contentString, contact);
            // The endpoint is port 8082 on the host VersionChecker reports, with path feedbackAdd.
            String url = VersionChecker.getServerHost() + ":8082/feedbackAdd";
            progressBar.setVisibility(View.VISIBLE);
            // The task runs on the ThreadPools executor rather than AsyncTask's default. The
            // button disabled next stays disabled until showResult re-enables it.
            new FeedbackSubmitTask(url, am).executeOnExecutor(ThreadPools.getExecutor());
            submitButton.setEnabled(false);
        }
    }

    /**
     * Posts one feedback record and passes success as a Boolean back to the UI thread.
     */
    private class FeedbackSubmitTask extends AsyncTask<Object, Object, Boolean> {

        private final String url;
        private final FeedbackRecord feedback;

        public FeedbackSubmitTask(String url, FeedbackRecord feedback) {
            this.url = url;
            this.feedback = feedback;
        }

        protected Boolean submitFeedback(Object... params) {
            try {
                // Before serializing, the record's builder gets the user id from Utils.getIMSI,
                // the app version name, the device model and the OS release.
                Data.UserFeedback.Builder builder = feedback.toProtoBuilder();
                builder.setUserId(Utils.getIMSI());
                builder.setVersion(Utils.getVersionName());
                builder.setMobileType(Build.MODEL);
                builder.setOs(Build.VERSION.RELEASE);
                byte[] binary = builder.build().toByteArray();
                // Any exception while building or posting counts as failure; success means only
                // that executeHttpPost returned without throwing.
                Utils.executeHttpPost(url, binary);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return submitFeedback(params);
        }

        /**
         * Runs on the UI thread through onPostExecute. It always restores the button and hides the
         * progress bar; on success it also clears the inputs, removes the sent record from the
         * store and shows a thank-you dialog.
         */
        protected void showResult(Boolean success) {
            super.onPostExecute(success);
            submitButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (success) {
                clearInputs();
                FeedbackRecord.FeedbackRecordStore.INSTANCE.removeRecord(feedback);
                ConfirmDialog dialog = new ConfirmDialog(Feedback.this,
                        R.style.AppDialogTheme);
                dialog.setMessage("感谢：网速大师已经收到您的意见， 我们会尽快回复您", "网速大师");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButtonTexts("确定", null);
                dialog.bindListeners();
                UserActionManager.INSTANCE.recordValue(28, 10);
                // The dialog is shown only while the activity is not finishing; the action value
                // is recorded either way.
                if (!Feedback.this.isFinishing())
                    dialog.show();
            } else
                UIUtils.showToast(10, "发送失败，请稍后重试");
        }

        private void clearInputs() {
            contactInput.setText("");
            messageInput.setText("");
            appInput.setText("");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            showResult(success);
        }

    }



}
