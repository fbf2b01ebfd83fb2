/*
 * Finishes a tab swipe. The swipe that ended decides which tab gets the selected background and
 * text color, and that page's controls are re-enabled and the history button restored. Ends of any
 * other animation are ignored.
 */
package com.dalvolin.husubao.ui.main;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RadioButton;

import com.dalvolin.husubao.R;

/**
 * 滑动动画的监听器
 */
class RepairAnimationListener implements Animation.AnimationListener {

    final NetToolsFragment fragment;

    RepairAnimationListener(NetToolsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        RadioButton checked;
        RadioButton unchecked;
        // Matched by identity against the fragment's two swipe instances, so only those exact
        // objects trigger restyling.
        if (animation == fragment.netRepairSlideAnimation) {
            checked = fragment.netRepairButton;
            unchecked = fragment.speedTestButton;
            fragment.netRepairFragment.setControlsEnabled(true);
            // Clears any kept slide offset before changing visibility. History is shown for both
            // net repair and speed test.
            fragment.historyButton.clearAnimation();
            fragment.historyButton.setVisibility(View.VISIBLE);
        } else if (animation == fragment.speedTestSlideAnimation) {
            checked = fragment.speedTestButton;
            unchecked = fragment.netRepairButton;
            fragment.speedTestFragment.setControlsEnabled(true);
            fragment.historyButton.clearAnimation();
            fragment.historyButton.setVisibility(View.VISIBLE);
        } else
            return;

        // Styling happens only here, after the 80 ms swipe, so a tap that switched no page leaves
        // the tab styles as they were.
        checked.setBackgroundResource(R.drawable.netrepair_button);
        checked.setTextColor(fragment.getResources().getColor(R.color.color_wsds_9));
        // Resource 0 removes the background from the tab that was not chosen.
        unchecked.setBackgroundResource(0);
        unchecked.setTextColor(fragment.getResources().getColor(R.color.color_wsds_1));
    }
}
