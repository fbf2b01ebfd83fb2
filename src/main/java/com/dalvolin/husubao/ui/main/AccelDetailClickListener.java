/*
 * Opens the acceleration detail screen from the host fragment's activity through the shared
 * activity-switching helper whenever the attached view is clicked.
 */
package com.dalvolin.husubao.ui.main;

import android.view.View;

import com.dalvolin.husubao.ui.accel.AccelDetail;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 打开加速详情页面的点击监听器
 */
class AccelDetailClickListener implements View.OnClickListener {

    final MainFragment fragment;


    AccelDetailClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        UIUtils.turnActivity(fragment.getActivity(), AccelDetail.class);
    }
}
