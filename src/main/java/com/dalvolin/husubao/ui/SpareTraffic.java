/*
 * Screen showing saved traffic, with two tabs: a ranking list of apps and a daily histogram
 * covering 30 days. initData, initViews and refreshContent override LoadDelay hooks.
 * refreshContent fills the month header and then opens or reloads whichever tab mode names.
 * Monthly saved totals come from AppListController's traffic stats. switchMonth moves the header
 * between the current and previous month, and onClick routes the arrow and tab buttons.
 */
package com.dalvolin.husubao.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry;
import com.dalvolin.husubao.data.TrafficRecord;
import com.dalvolin.husubao.manager.FlowNoticeManager;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.adapter.RankingAppAdapter;
import com.dalvolin.husubao.ui.view.FlowedSwipView;
import com.dalvolin.husubao.ui.view.HistogramView;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SpareTraffic extends LoadDelay {

    /**
     * Scrolls a HorizontalScrollView to fixed coordinates when run; startLoading posts it through
     * the handler so the scroll happens after the histogram-building code has returned.
     */
    private static class ScrollRunnable implements Runnable {

        private final HorizontalScrollView scrollView;

        private final int scrollX;

        private final int scrollY;

        public ScrollRunnable(HorizontalScrollView scrollView, int x, int y) {
            this.scrollView = scrollView;
            this.scrollX = x;
            this.scrollY = y;
        }

        @Override
        public void run() {
            scrollView.scrollTo(scrollX, scrollY);
        }

    }
    /**
     * mode starts at MODE_NONE, which refreshContent treats as the first display; after that the
     * tab methods move it between MODE_LIST and MODE_HISTORY.
     */
    private final int MODE_NONE = 0;

    private final int MODE_LIST = 1;

    private final int MODE_HISTORY = 2;

    private ListView appList;
    private TextView totalText;
    private TextView trafficText;
    private TextView trafficUnitText;
    private TextView monthText;
    private HorizontalScrollView scrollView;
    private View historyMenu;
    private View listMenu;
    private View leftIcon;
    private View rightIcon;
    private View detailLayout;
    private RankingAppAdapter appAdapter;

    private int mode = MODE_NONE;

    private FlowedSwipView monthSwipView;

    /**
     * Created in the instance initializer, so it binds to the looper of the thread that constructs
     * the activity.
     */
    private final Handler handler;
    {
        handler = new Handler();
    }

    public SpareTraffic() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("节省详情");
        // notice_id defaults to 0 when absent; only a positive id is reported to FlowNoticeManager
        // as a clicked notice.
        int noticeId = getIntent().getIntExtra("notice_id", 0);
        if (noticeId > 0) {
            FlowNoticeManager.INSTANCE.onClick(noticeId);
        }
    }

    @Override
    protected void initViews() {
        // appList must already have been looked up by initData.
        appAdapter = new RankingAppAdapter(this);
        appList.setAdapter(appAdapter);
    }

    @Override
    protected void refreshContent() {
        // Moves to day 1 of the previous month, rolling January back to December of the year
        // before, and reads that month's saved traffic.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, -1);
        now.set(Calendar.DAY_OF_MONTH, 1);
        long traffic = querySavedTraffic(now);
        // With no saved traffic last month, both arrows hide and the swipe view is marked closed;
        // otherwise only the left arrow shows.
        if (traffic <= 0) {
            leftIcon.setVisibility(View.INVISIBLE);
            rightIcon.setVisibility(View.INVISIBLE);
            monthSwipView.setClosed(true);
        } else {
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.INVISIBLE);
            monthSwipView.setClosed(false);
        }
        // The header always starts on the current month, whichever month was showing before.
        showMonth(0);

        // The first display opens the list tab; later refreshes reload only the active tab's data.
        switch (mode) {
            case MODE_NONE:
                showListTab();
                break;
            case MODE_LIST:
                finishLoading();
                break;
            case MODE_HISTORY:
                startLoading();
                break;
            default:
                break;
        }
    }

    /**
     * An offset of 0 keeps today, so the current month is read; any other offset moves that many
     * months and pins day 1. In January an offset of -1 gives Calendar.MONTH 11, shown as month
     * 12.
     */
    private void showMonth(int offset) {
        Calendar now = Calendar.getInstance();
        if (offset != 0) {
            now.add(Calendar.MONTH, offset);
            now.set(Calendar.DAY_OF_MONTH, 1);
        }
        long traffic = querySavedTraffic(now);
        showSavedTraffic(traffic, now.get(Calendar.MONTH) + 1);
    }

    private void showSavedTraffic(long traffic, int month) {
        monthText.setText(String.format("%d月已节省流量", month));
        StringUtils.FlowString fs = new StringUtils.FlowString(traffic, 2);
        trafficUnitText.setText(fs.unit);
        trafficText.setText(fs.value);

        // The total line uses AppListController's traffic for today, formatted both as an amount
        // and as a money estimate.
        long all = AppListController.getInstance().getTrafficToday();

        fs = new StringUtils.FlowString(all, 2);
        String t = String.format(getResources().getString(R.string.traffic_total),
                fs.value + fs.unit,
                StringUtils.formatTrafficToMoney(all));
        SpannableStringBuilder b = new SpannableStringBuilder(t);
        // traffic_total must format to text containing '≈', because indexOf would return -1 and
        // setSpan rejects a negative start. Everything from that character to the end is colored
        // pale yellow.
        b.setSpan(new ForegroundColorSpan(Color.rgb(253, 234, 132)), t.indexOf('≈'), t.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        totalText.setText(b);

    }

    /**
     * Passes the zero-based Calendar month to sumMonthFlow.
     */
    private long querySavedTraffic(Calendar calendar) {
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        return AppListController.getInstance().getTrafficStats().sumMonthFlow(y, m);
    }

    @Override
    protected void initData() {
        setContentView(R.layout.spare_traffic);
        appList = (ListView)findViewById(R.id.list_app);
        detailLayout = findViewById(R.id.layout_detail);
        historyMenu = findViewById(R.id.menu_history);
        listMenu = findViewById(R.id.menu_list);
        trafficText = (TextView)findViewById(R.id.text_traffic);
        trafficUnitText = (TextView)findViewById(R.id.text_traffic_unit);
        totalText = (TextView)findViewById(R.id.text_total);
        leftIcon = findViewById(R.id.icon_left);
        rightIcon = findViewById(R.id.icon_right);
        monthText = (TextView) findViewById(R.id.text_month);
        monthSwipView = (FlowedSwipView) findViewById(R.id.flowed_choose_swipview);
        monthSwipView.setOnMenuChangedListener(new SwipeViewListener(this));
        appList.setOnScrollListener(new ScrollListener(this));
        appList.setOnItemClickListener(new ItemClickListener(this));
        scrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView1);
        scrollView.setOnTouchListener(new TouchListener(this));
    }

    /**
     * Width of the most recently added bar; startLoading multiplies it by the bar count, so all
     * bars are taken to share one width.
     */
    private int childWidth = 0;

    private void addHistogramBar(LinearLayout histogram, int today, int day, long traffic, long max) {
        // Every bar gets the same max, the largest traffic in the set, along with its own
        // formatted amount and day label.
        HistogramView h = new HistogramView(this, traffic, max, formatTraffic(traffic), formatDayLabel(today, day));
        histogram.addView(h);
        childWidth = h.getChildWidth();
    }

    private String formatDayLabel(int today, int day) {
        String date;
        // day and today are CalendarUtils day numbers. The current day gets a fixed label, and
        // every other day gets a zero-padded month-day string such as 03-07.
        if (day == today) {
            date = "今日";
        } else {
            Calendar c = CalendarUtils.calendarFromDays(day);
            date = String.format("%tm-%td", c, c);
        }
        return date;
    }

    private String formatTraffic(long t) {
        StringUtils.FlowString fss = new StringUtils.FlowString(t, 2);
        return fss.value + fss.unit;
    }


    private void startLoading() {
        LinearLayout histogram = (LinearLayout) findViewById(R.id.histogram);
        // Integer.MAX_VALUE marks a first build; a rebuild instead saves the current scroll offset
        // and clears the old bars.
        int scrollX = Integer.MAX_VALUE;
        if (histogram.getChildCount() != 0) {
            scrollX = scrollView.getScrollX();
            histogram.removeAllViews();
        }
        int today = CalendarUtils.todayLocal();
        // Requests a 30-day history for today. A null result still yields one zero bar for today,
        // with max 0.
        List<TrafficRecord> list = AppListController.getInstance().getTrafficStats().getDailyHistory(today, 30);
        if (list == null) {
            addHistogramBar(histogram, today, today, 0, 0);
        } else {
            long max = findMaxTraffic(list);
            for (int i = 0; i < list.size(); ++i) {
                TrafficRecord tr = list.get(i);
                addHistogramBar(histogram, today, tr.day, tr.traffic, max);
            }
        }

        // Only a first build sets the container width to childWidth times the bar count and
        // scrolls to its right end. For example, 30 bars of 40 px give 1200 px, and
        // HorizontalScrollView.scrollTo clamps that target to the real scroll range.
        if (scrollX == Integer.MAX_VALUE) {
            int size;
            if (list != null) {
                size = list.size();
            } else {
                size = 1;
            }
            ViewGroup.LayoutParams layoutParams = histogram.getLayoutParams();
            layoutParams.width = childWidth * size;
            histogram.setLayoutParams(layoutParams);
            ScrollRunnable r = new ScrollRunnable(scrollView, size*childWidth, 0);
            handler.post(r);
        } else {
            // A rebuild restores the offset the user left, so a refresh keeps the same days in
            // view.
            scrollView.setScrollX(scrollX);
        }
    }

    private long findMaxTraffic(Iterable<TrafficRecord> list) {
        // Starts at 0, so an empty list or all-negative values yield 0.
        long max = 0;
        long t;
        for (TrafficRecord trafficRecord: list) {
            t = trafficRecord.traffic;
            if (t > max) {
                max = t;
            }
        }
        return max;
    }

    private void finishLoading() {
        // Reads the app list from AppListController again each time the list tab is shown or
        // refreshed.
        ArrayList<AppEntry> list = AppListController.getInstance().getAppList();
        appAdapter.setData(list, null);
    }

    /**
     * Dispatches by view id: the arrows open or close the month swipe view's menu, the tab buttons
     * switch tabs, and other ids are ignored.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.icon_left:
                monthSwipView.openMenu();
                break;
            case R.id.icon_right:
                monthSwipView.closeMenu();
                break;
            case R.id.menu_history:
                showHistoryTab();
                break;
            case R.id.menu_list:
                showListTab();
                break;
            default:
                break;
        }
    }

    /**
     * true shows the current month with the left arrow, and false shows the previous month with
     * the right arrow, so exactly one arrow is visible after either call.
     */
    void switchMonth(boolean bLeft) {
        if (bLeft) {
            showMonth(0);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.INVISIBLE);
        } else {
            showMonth(-1);
            leftIcon.setVisibility(View.INVISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 logs only the first back event of a press, not key repeats; super
        // still handles the key, so back behaves as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            MobclickAgent.onEvent(this, "click_return_datasave");
            UserActionManager.INSTANCE.recordValue(14, 12);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showHistoryTab() {
        // The guard keeps a repeated tap from rebuilding the histogram or recording the action
        // again.
        if (mode != MODE_HISTORY) {
            mode = MODE_HISTORY;
            startLoading();
            appList.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            UserActionManager.INSTANCE.recordValue(14, 6);
            historyMenu.setBackgroundResource(R.drawable.selector_bg_sparetraffic_menu_hirstory_checked);
            listMenu.setBackgroundResource(R.drawable.selector_bg_sparetraffic_menu_list_unchecked);
        }
    }

    private void showListTab() {
        if (mode != MODE_LIST) {
            // The previous mode is kept so that the automatic first switch from MODE_NONE is not
            // recorded as a user action.
            int m = mode;
            mode = MODE_LIST;
            finishLoading();
            appList.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            if (m != MODE_NONE) {
                UserActionManager.INSTANCE.recordValue(14, 5);
            }
            historyMenu.setBackgroundResource(R.drawable.selector_bg_sparetraffic_menu_hirstory_unchecked);
            listMenu.setBackgroundResource(R.drawable.selector_bg_sparetraffic_menu_list_checked);
        }
    }

}
