/*
 * Shows the running accelerable apps with estimated speed-up percentages and plays a per-app
 * acceleration sequence. onCreate builds the list, randomizes the percentages and starts a delay
 * thread. When that delay ends, the handler moves the page from Detecting to PromptTurningOn. A
 * button click then starts acceleration, directly or after the VPN prompt. AccelProgressThread
 * posts scroll and advance messages that AccelPageHandler applies to the adapter through
 * runningIndex. After the last app, the button becomes a finish button, which sets the "vpnOpend"
 * extra and closes the page.
 */
package com.dalvolin.husubao.ui.accel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.ActionGroup;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.ui.Activity_VpnStarter;
import com.dalvolin.husubao.ui.helper.VpnSpeedPolicy;
import com.dalvolin.husubao.ui.view.AppIcon;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AccelSecondPageActivity extends Activity_VpnStarter {
    /**
     * Message codes shared with the delay and progress threads, which post them to handler.
     * AccelPageHandler dispatches on them.
     */
    static final int MSG_ENABLE_BUTTON = 0;
    static final int MSG_SCROLL = 1;
    static final int MSG_MARK_DONE = 2;
    static final int MSG_ADVANCE = 3;
    private static final int ITEM_TYPE_APP = 0;
    private static final int ITEM_TYPE_DESC = 1;
    private static final int ITEM_TYPE_EXTRA = 2;
    /**
     * Per-row states kept in the adapter's itemStates. Each app row moves from waiting, to running
     * (spinning icon), to done (solid icon).
     */
    private static final int ITEM_STATE_WAITING = 0;
    private static final int ITEM_STATE_RUNNING = 1;
    private static final int ITEM_STATE_DONE = 2;

    private ListView appList;
    private TextView runningStatus;
    private Button accelButton;
    private TextView accelPercent;
    private LinearLayout redBgLayout;
    /**
     * Read by the worker threads to post messages, so it must be assigned before any of them
     * starts.
     */
    Handler handler;
    private AppListAdapter adapter;
    private String footerText;
    /**
     * Snapshot of the running apps taken in onCreate. Its size fixes the row count, the percents
     * list, the state list and the animation length.
     */
    List<AccelApp> apps;
    /**
     * Index of the app currently being accelerated. It is advanced only by MSG_ADVANCE, so it runs
     * from 0 to apps.size().
     */
    private int runningIndex = 0;

    /**
     * Read by VpnButtonClickListener to decide what a click does. It is written in onMessage.
     */
    AccelState state = AccelState.Detecting;
    /**
     * One randomized end percentage per app, matched to apps by index and shown in each waiting
     * row.
     */
    private List<Integer> percents = new ArrayList<>();
    /**
     * Set when acceleration begins, so that onDestroy can record that the user left without
     * accelerating.
     */
    private boolean accelStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("加速进程");

        setContentView(R.layout.accel_second_page);

        // Starts the result extra at false. Only the completed-state click in
        // VpnButtonClickListener sets it to true before finishing.
        getIntent().putExtra("vpnOpend", false);

        this.appList = (ListView) this.findViewById(R.id.accel_list);
        this.runningStatus = (TextView) this.findViewById(R.id.app_running_status);
        this.accelButton = (Button) this.findViewById(R.id.app_accel_button);
        this.accelPercent = (TextView) this.findViewById(R.id.accel_percent);
        this.redBgLayout = (LinearLayout) this.findViewById(R.id.accel_red_bg_layout);

        // 刚进页面的时候还在测速, 将一键加速按钮禁用掉.
        if (this.state == AccelState.Detecting) {
            this.accelButton.setEnabled(false);
            this.appList.setEnabled(false);
        }

        // Copies the summary's items into a new list, so later changes to the summary do not
        // change the adapter's rows.
        ActionGroup runningSummary = AppListController.INSTANCE.getRunningSummary();
        this.apps = new ArrayList<>();
        this.apps.addAll(runningSummary.getItems());
        String descText = this.getRunningStatusText(runningSummary);
        this.runningStatus.setText(descText);
        // Must follow the apps assignment, because the not-running text checks apps.size() to
        // choose its empty-case message.
        this.footerText = this.getNotRunningText();
        this.adapter = new AppListAdapter();
        this.appList.setAdapter(adapter);
        this.appList.setSelection(0);

        // 设置加速率
        DelayTestManager.TestResult lastResult = DelayTestManager.INSTANCE.getLastResult();
        // Uses -1 as the delay when no test result exists yet, and lets VpnSpeedPolicy pick a
        // range for that case.
        int estimatedDelay = lastResult != null ? lastResult.estimatedDelay : -1;
        VpnSpeedPolicy.RandomRange randomRange =
                VpnSpeedPolicy.speedRangeFor(estimatedDelay);
        this.accelPercent.setText(String.valueOf(randomRange.nextStart()));
        // Draws exactly one percentage per app, so that percents.get(position) is valid for every
        // app row.
        for (int i = 0; i < this.apps.size(); i++) {
            percents.add(randomRange.nextEnd());
        }

        // 添加按钮的点击事件
        this.accelButton.setOnClickListener(new VpnButtonClickListener(this));

        handler = new AccelPageHandler(this);
        // Started after handler is set, because the thread posts MSG_ENABLE_BUTTON through it.
        new AccelDelayThread(this).start();
    }

    /**
     * Returns 150 ms per app plus two extra slots. For 3 apps that is (3 + 2) * 150 = 750 ms. This
     * value sets both the initial delay and the length of the background fade.
     */
    final int getAnimDuration() {
        return (this.apps.size() + 2) * 150;
    }

    /**
     * Counts the not-running apps as games or other apps and builds the footer text. With none of
     * either, it picks between the "all running" and "nothing accelerable" messages, depending on
     * whether any running apps were listed.
     */
    private String getNotRunningText() {
        int appCount = 0;
        int gameCount = 0;
        for (AccelApp notRunningApp : AppListController.INSTANCE.getNotRunningApps()) {
            if (notRunningApp.isGame()) {
                gameCount++;
            } else {
                appCount++;
            }
        }
        String descText;
        if (gameCount > 0 && appCount > 0) {
            descText = String.format("%d个应用, %d款游戏未运行", appCount, gameCount);
        } else if (appCount > 0) {
            descText = String.format("%d个应用未运行", appCount);
        } else if (gameCount > 0) {
            descText = String.format("%d款游戏未运行", gameCount);
        } else {
            if (this.apps.size() > 0)
                descText = "全部可加速游戏或应用已运行";
            else
                descText = "没有可加速的游戏或应用";
        }
        return descText;
    }

    /**
     * Reads the app count from getGroupType and the game count from getGroupId. It then formats
     * whichever counts are positive, or shows the nothing-running message.
     */
    private String getRunningStatusText(ActionGroup runningSummary) {
        int appCount;
        int gameCount;
        String descText;
        appCount = runningSummary.getGroupType();
        gameCount = runningSummary.getGroupId();
        if (gameCount > 0 && appCount > 0)
            descText = String.format("%d个应用, %d款游戏  正在运行", appCount, gameCount);
        else if (appCount > 0)
            descText = String.format("%d个应用  正在运行", appCount);
        else if (gameCount > 0)
            descText = String.format("%d款游戏  正在运行", gameCount);
        else
            descText = "当前没有运行中的应用";
        return descText;
    }

    /**
     * Page phases, in order: waiting for the initial delay, ready to accelerate, and finished.
     */
    enum AccelState {
        Detecting, PromptTurningOn, CompleteTurningOn
    }

    /**
     * ListView所使用的Adapter
     */
    private class AppListAdapter extends BaseAdapter {
        /**
         * Holds one state per app, all initially waiting. The footer row has no entry here.
         */
        private List<Integer> itemStates = new ArrayList<>();
        private final LayoutInflater inflater;

        public AppListAdapter() {
            this.inflater = LayoutInflater.from(AccelSecondPageActivity.this);
            for (int i = 0; i < apps.size(); i++) {
                itemStates.add(ITEM_STATE_WAITING);
            }
        }

        /**
         * Indices at or past apps.size() are skipped, but the list is still refreshed. This lets
         * the final scroll message target the footer harmlessly.
         */
        public void updateItemState(int index, int state) {
            if (index < apps.size()) {
                itemStates.set(index, state);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder appViewHolder = null;
            DescViewHolder descViewHolder = null;
            int type = this.getItemViewType(position);
            // Inflates a new row and caches its views in a holder tag only when no recycled view
            // is given. Recycled views reuse the holder, and the two view types keep the holder
            // kinds from mixing.
            if (null == convertView) {
                switch (type) {
                    case ITEM_TYPE_APP:
                        convertView = this.inflater.inflate(R.layout.accel_app_item, null);
                        appViewHolder = new AppViewHolder();
                        appViewHolder.icon = (AppIcon) convertView.findViewById(R.id.app_icon);
                        appViewHolder.label = (TextView) convertView.findViewById(R.id.app_label);
                        appViewHolder.accelText = (TextView) convertView.findViewById(R.id.accel_string);
                        appViewHolder.accelIcon = (ImageView) convertView.findViewById(R.id.accel_icon);
                        appViewHolder.solidIcon = (ImageView) convertView.findViewById(R.id.accel_icon_solid);
                        convertView.setTag(appViewHolder);
                        break;
                    case ITEM_TYPE_DESC:
                        convertView = this.inflater.inflate(R.layout.accel_app_desc, null);
                        descViewHolder = new DescViewHolder();
                        descViewHolder.notRunningDesc = (TextView) convertView.findViewById(R.id.not_running_desc);
                        convertView.setTag(descViewHolder);
                        break;
                }
            } else {
                switch (type) {
                    case ITEM_TYPE_APP:
                        appViewHolder = (AppViewHolder) convertView.getTag();
                        break;
                    case ITEM_TYPE_DESC:
                        descViewHolder = (DescViewHolder) convertView.getTag();
                        break;
                }
            }
            switch (type) {
                case ITEM_TYPE_APP:
                    bindAppItem(position, appViewHolder);
                    break;
                case ITEM_TYPE_DESC:
                    bindDescItem(position, descViewHolder);
            }
            return convertView;
        }

        /**
         * Footer rows show the text computed by getNotRunningText, which getItem returns for the
         * last position.
         */
        private void bindDescItem(int position, DescViewHolder descViewHolder) {
            String desc = (String) this.getItem(position);
            descViewHolder.notRunningDesc.setText(desc);
        }

        /**
         * Shows exactly one of three widgets, chosen by the row's state: the percentage text, the
         * spinning icon or the completed icon.
         */
        private void bindAppItem(int position, AppViewHolder appViewHolder) {
            AccelApp app = (AccelApp) this.getItem(position);
            appViewHolder.icon.setBackgroundBitmapDrawable(app.getIcon(), true);
            appViewHolder.label.setText(app.getAppLabel());
            if (itemStates.get(position) == ITEM_STATE_WAITING) {
                appViewHolder.accelIcon.setVisibility(View.GONE);
                appViewHolder.solidIcon.setVisibility(View.GONE);
                appViewHolder.accelText.setVisibility(View.VISIBLE);
                // For example, a stored percentage of 35 renders as "可加速约35%".
                appViewHolder.accelText.setText(String.format("可加速约%d%%", percents.get(position)));
            } else if (itemStates.get(position) == ITEM_STATE_RUNNING) {
                appViewHolder.accelText.setVisibility(View.GONE);
                appViewHolder.solidIcon.setVisibility(View.GONE);
                appViewHolder.accelIcon.setVisibility(View.VISIBLE);
                appViewHolder.accelIcon.setImageResource(R.drawable.process_shaft_buffer);
                // Loads and starts a new rotation each time a running row is bound, so refreshes
                // restart the spin.
                Animation anim = AnimationUtils.loadAnimation(AccelSecondPageActivity.this, R.anim.speed_icon_rotate);
                appViewHolder.accelIcon.startAnimation(anim);
            } else if (itemStates.get(position) == ITEM_STATE_DONE) {
                appViewHolder.accelText.setVisibility(View.GONE);
                appViewHolder.accelIcon.setVisibility(View.GONE);
                appViewHolder.solidIcon.setVisibility(View.VISIBLE);
                appViewHolder.solidIcon.setImageResource(R.drawable.process_shaft_complete);
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Only the last position, apps.size(), is the footer. With an empty apps list, the single
         * row is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            return position == apps.size() ? ITEM_TYPE_DESC : ITEM_TYPE_APP;
        }

        @Override
        public int getCount() {
            // The count includes the footer row, so it is always at least 1.
            return apps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == apps.size() ? footerText : apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final class AppViewHolder {
            private AppIcon icon;
            private TextView label;
            private TextView accelText;
            private ImageView accelIcon;
            private ImageView solidIcon;
        }

        private final class DescViewHolder {
            private TextView notRunningDesc;
        }
    }

    /**
     * 用于更新加速页面展示的Handler
     */
    private static class AccelPageHandler extends WeakHandler<AccelSecondPageActivity> {

        public AccelPageHandler(AccelSecondPageActivity owner) {
            super(owner);
        }

        @Override
        protected void onMessage(AccelSecondPageActivity owner, Message msg) {
            switch (msg.what) {
                // Fired once by AccelDelayThread. It enables the button and list and moves the
                // page to the ready state.
                case MSG_ENABLE_BUTTON:
                    owner.accelButton.setText("一键加速");
                    owner.accelButton.setEnabled(true);
                    owner.appList.setEnabled(true);
                    owner.state = AccelState.PromptTurningOn;
                    owner.accelButton.setBackgroundResource(R.drawable.bg_start_accel);
                    break;
                // Scrolls to the current index and marks it running. On the final message the
                // index equals apps.size(), so only the scroll happens.
                case MSG_SCROLL:
                    owner.appList.smoothScrollToPosition(owner.runningIndex);
                    owner.adapter.updateItemState(owner.runningIndex, ITEM_STATE_RUNNING);
                    break;
                // Marks the current app done and moves on to the next one. The next MSG_SCROLL
                // then starts that one.
                case MSG_ADVANCE:
                    owner.adapter.updateItemState(owner.runningIndex, ITEM_STATE_DONE);
                    owner.runningIndex++;
                    break;
                // Moves the page to the finished state, so the next button click closes the page
                // instead of accelerating.
                case MSG_MARK_DONE:
                    owner.state = AccelState.CompleteTurningOn;
                    owner.accelButton.setText("完成");
                    owner.accelButton.setEnabled(true);
                    owner.accelButton.setBackgroundResource(R.drawable.bg_start_accel);
                    owner.appList.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Locks the button and list, and runs the background fade for getAnimDuration. It then starts
     * the progress thread, whose messages run the per-row sequence and finally re-enable the
     * controls.
     */
    final void startAccel() {
        this.accelStarted = true;
        this.recordAccelClick(true);
        this.appList.setSelection(0);
        this.appList.setEnabled(false);
        this.accelButton.setEnabled(false);
        this.accelButton.setBackgroundResource(R.drawable.bg_detecting);
        this.accelButton.setText("正在加速");
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.speed_bg_gradient_alpha);
        animation.setDuration(getAnimDuration());
        this.redBgLayout.startAnimation(animation);
        new AccelProgressThread(this).start();
    }

    /**
     * Records 1 for an acceleration start and 2 for leaving without one. It sends the same value
     * to both the action record (code 47) and the analytics event.
     */
    private void recordAccelClick(boolean accel) {
        int value = accel ? 1 : 2;
        UserActionManager.INSTANCE.recordValue(
                47,
               value);
        MobclickAgent.onEvent(this, "click_vpnstart_main", String.valueOf(value));
    }

    /**
     * Goes through the VPN starter with a callback whose clearRef begins acceleration. Cancelling
     * the prompt leaves the page in its ready state.
     */
    final void showVpnPrompt() {
        this.startVpn(new AccelVpnCallback(this, true));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records the not-accelerated value only if startAccel never ran during this page's life.
        if (!this.accelStarted)
            this.recordAccelClick(false);
    }
}
