/*
 * Forwards a stop click to the fragment's current state through onCancel, without any enabled or
 * busy check.
 */
package com.dalvolin.husubao.ui.speedtest;

import android.view.View;

class StopClickListener implements View.OnClickListener {

    final FragmentSpeedTest fragment;

    StopClickListener(FragmentSpeedTest fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.state.onCancel();
    }

}
