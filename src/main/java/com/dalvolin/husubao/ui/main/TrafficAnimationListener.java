package com.dalvolin.husubao.ui.main;

import android.view.View;
import android.view.animation.Animation;

/**
 * 隐藏流量面板的动画监听器
 */
class TrafficAnimationListener implements Animation.AnimationListener {

    final MainFragment.TrafficPanel panel;

    TrafficAnimationListener(MainFragment.TrafficPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The group is hidden only after the slide out ends, so the slide itself stays visible.
        panel.trafficGroup.setVisibility(View.GONE);
    }
}
