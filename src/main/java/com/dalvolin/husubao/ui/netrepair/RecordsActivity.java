/*
 * Base screen for record history pages: onCreate logs a user action with the subclass's type code,
 * sets the shared layout and fills a total-count header and an empty-state message from the
 * subclass's three hooks. Subclasses must call super.onCreate before looking up views, because the
 * layout is set there.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.BaseActivity;
import com.dalvolin.husubao.upload.UserActionManager;

/**
 * 修复记录界面基类
 */
public abstract class RecordsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserActionManager.INSTANCE.recordValue(14, getRecordType());
        setContentView(R.layout.netrepair_hisotry_activity);
        updateCountView();
    }

    protected abstract int getRecordCount();

    protected abstract String getRecordLabel();

    protected abstract int getRecordType();

    private void updateCountView() {
        ((TextView) findViewById(R.id.netrepair_his_count)).setText(Integer.toString(getRecordCount()));
        ((TextView) findViewById(R.id.netrepair_amount_name)).setText("累计" + getRecordLabel());
        TextView emptyView = (TextView) findViewById(R.id.text_empty_record);
        // With a count of zero, the empty text shows, built from a string-resource format with the
        // label as its argument; any positive count hides it.
        if (getRecordCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(String.format(getResources().getString(R.string.fmt_empty_records), getRecordLabel()));
        }
    }
}
