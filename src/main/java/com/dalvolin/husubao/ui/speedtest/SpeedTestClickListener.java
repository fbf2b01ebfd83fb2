/*
 * Handles the start button: a click enters the fragment's current state only while the fragment is
 * enabled and not busy, and is otherwise ignored.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.view.View;

class SpeedTestClickListener implements View.OnClickListener {
    final FragmentSpeedTest fragment;

    SpeedTestClickListener(FragmentSpeedTest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.enabled && fragment.busy == false) {
            fragment.state.onEnter();
        }
    }

}
