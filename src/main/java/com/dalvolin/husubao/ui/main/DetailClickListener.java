/*
 * Opens the network details screen from the tool fragment's detail button, with a right-to-left
 * slide transition.
 */
package com.dalvolin.husubao.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.NetDetailsActivity;

/**
 * 点击详情按钮的监听器
 */
class DetailClickListener implements View.OnClickListener {

    final NetToolsFragment fragment;

    DetailClickListener(NetToolsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 打开网络详情页面
     */
    @Override
    public void onClick(View v) {
        Activity activity  = fragment.getActivity();
        Intent detailIntent = new Intent(activity, NetDetailsActivity.class);
        fragment.startActivity(detailIntent);
        // This must follow startActivity, because the pending transition applies to the start just
        // requested.
        activity.overridePendingTransition(
                R.anim.in_from_right, R.anim.out_to_left);
    }


}
