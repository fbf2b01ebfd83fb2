/*
 * Reacts to a test page reporting a switch. While the switch runs, the detail button slides out,
 * as does the history button for the speed-test page; the tabs are disabled and the tab panel
 * hides. When the switch ends, all of this is reversed.
 */
package com.dalvolin.husubao.ui.main;

import com.dalvolin.husubao.ui.speedtest.FragmentSpeedTest;

/**
 * 处理来自两个功能页面的监听器
 */
class FragmentSwitchHandler implements NetToolsFragment.SwitchListener {

    final NetToolsFragment fragment;

    FragmentSwitchHandler(NetToolsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSwitch(NetToolsFragment.TestPage testPage, boolean animating) {
        // The value is stored on the fragment so CheckedChangeListener ignores tab changes until
        // the page reports that the switch finished.
        fragment.animating = animating;
        if (animating) {
            // Only the speed-test page moves the history button; any other page leaves it where it
            // is.
            if (testPage instanceof FragmentSpeedTest) {
                fragment.historyButton.setEnabled(false);
                fragment.historyButton.startAnimation(fragment.historyOutAnimation);
            }
            fragment.detailButton.setEnabled(false);
            fragment.detailButton.startAnimation(fragment.detailOutAnimation);
            fragment.setControlsEnabled(false);
            fragment.radioGroup.startAnimation(fragment.hidePanelAnimation);
        } else {
            if (testPage instanceof FragmentSpeedTest) {
                fragment.historyButton.setEnabled(true);
                fragment.historyButton.startAnimation(fragment.historyInAnimation);
            }
            fragment.detailButton.setEnabled(true);
            fragment.detailButton.startAnimation(fragment.detailInAnimation);
            fragment.setControlsEnabled(true);
            fragment.radioGroup.startAnimation(fragment.showPanelAnimation);
        }
    }
}
