/*
 * Turns tab changes in the NetToolsFragment radio group into page switches and starts the short
 * swipe animation whose end restyles the tabs. Tab changes are ignored while a page transition
 * runs.
 */
package com.dalvolin.husubao.ui.main;

import android.widget.RadioGroup;

import com.dalvolin.husubao.R;

/**
 * RadioGroup的选择变化监听器
 */
class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

    final NetToolsFragment fragment;

    CheckedChangeListener(NetToolsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // FragmentSwitchHandler sets animating; while it is true, a tab change flips no page.
        if (!fragment.animating) {
            switch (checkedId) {
                case R.id.speedTestButton:
                    // 可能用户在“网络修复”页面，切换到“速度测试”
                    if (fragment.switchPage(0)) {
                        // Runs only when the flipper actually moved to page 0. If that page was
                        // already shown, no swipe runs, so the tabs are not restyled.
                        fragment.netRepairButton.startAnimation(fragment.speedTestSlideAnimation);
                    }
                    break;
                case R.id.netrepairButton:
                    // 可能用户在“速度测试”页面，切换到“网络修复”
                    if (fragment.switchPage(1)) {
                        fragment.speedTestButton.startAnimation(fragment.netRepairSlideAnimation);
                    }
                    break;
            }
        }
    }
}
