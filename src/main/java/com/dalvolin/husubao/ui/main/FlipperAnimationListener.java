/*
 * Ties the panel show and hide animations to the radio group's visibility. The group turns visible
 * when showing starts and gone when hiding ends, so each slide stays fully visible.
 */
package com.dalvolin.husubao.ui.main;

import android.view.View;
import android.view.animation.Animation;

/**
 * 处理在显示/隐藏panel的动画
 */
class FlipperAnimationListener implements Animation.AnimationListener {

    final NetToolsFragment fragment;

    FlipperAnimationListener(NetToolsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == fragment.showPanelAnimation) {
            fragment.setControlsVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == fragment.hidePanelAnimation) {
            fragment.setControlsVisibility(View.GONE);
        }
    }
}
