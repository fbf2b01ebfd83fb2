package com.dalvolin.husubao.ui.main;

import android.view.View;

import com.dalvolin.husubao.R;

/**
 * UI上，“速度测试”上有“历史”按钮
 */
class HistoryClickListener implements View.OnClickListener {

    final NetToolsFragment fragment;

    HistoryClickListener(NetToolsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 点击该按钮时
     */
    @Override
    public void onClick(View v) {
        int checkedId = fragment.radioGroup.getCheckedRadioButtonId();
        // Each checked tab opens its own page's history. With no tab checked (-1), nothing
        // happens.
        switch (checkedId) {
            case R.id.speedTestButton:
                fragment.speedTestFragment.restart();
                break;
            case R.id.netrepairButton:
                fragment.netRepairFragment.restart();
                break;
        }
    }

}
