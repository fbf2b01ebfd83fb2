/*
 * Shows the stored speed test records in a list, newest first, on the shared records page, and
 * closes itself when the user swipes right. onCreate reads the touch slop once, and each
 * touch-down resets downX and downY, the point that later moves are measured against.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.SpeedTestHistory;
import com.dalvolin.husubao.ui.netrepair.RecordsActivity;

/**
 * 测速记录查看页面
 */
public class ActivitySpeedTestHistory extends RecordsActivity {

    private int touchSlop;
    private float downX;
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPageTitle("测速记录");

        // Paging slop in pixels scaled for this screen; a move must go further right than this
        // before the page closes.
        touchSlop = ViewConfiguration.get(this).getScaledPagingTouchSlop();

        ListView recordList = (ListView)findViewById(R.id.netrepair_history_list);
        HistoryAdapter adapter = new HistoryAdapter(this, SpeedTestHistory.INSTANCE.toList());
        recordList.setAdapter(adapter);
    }

    @Override
    protected int getRecordCount() {
        return SpeedTestHistory.INSTANCE.getTotalCount();
    }

    @Override
    protected String getRecordLabel() {
        return "测速";
    }

    @Override
    protected int getRecordType() {
        return 21;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // 继续按移动处理
            case MotionEvent.ACTION_MOVE:
                // On ACTION_DOWN the fall-through gives dx = dy = 0, so nothing closes; e.g. a
                // later move 40 px right and 10 px down closes the page when the slop is under 40.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > Math.abs(dy) && dx > touchSlop) {
                    // 向右滑动时关闭页面
                    updateCountView();
                }
                break;
        }
        // Every event still goes through the normal dispatch, so the list keeps scrolling and
        // handling clicks during a swipe.
        return super.dispatchTouchEvent(event);
    }

    private void updateCountView() {
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
