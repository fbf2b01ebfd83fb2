/*
 * Routes the three CenterOpenView button callbacks into the owning MainFragment. One opens a
 * second page for a result, one hides the current state, and one restarts speed mode.
 */
package com.dalvolin.husubao.ui.main;

import android.content.Intent;

import com.dalvolin.husubao.ui.accel.AccelSecondPageActivity;
import com.dalvolin.husubao.ui.view.CenterOpenView;

/**
 * 处理CenterOpenView上按钮点击的Handler
 */
class CenterOpenHandler implements CenterOpenView.Listener {

    final MainFragment fragment;

    CenterOpenHandler(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSecondPageClick(CenterOpenView view) {
        // The flag is set before the launch; 274 is the request code that comes back with this
        // launch's result.
        fragment.waitingForResult = true;
        Intent nodeSwitchIntent = new Intent(fragment.getActivity(), AccelSecondPageActivity.class);
        fragment.startActivityForResult(nodeSwitchIntent, 274);
    }

    @Override
    public void onStateClick(CenterOpenView view) {
        fragment.stateController.state.onHide();
    }

    @Override
    public void onSpeedModeClick(CenterOpenView view) {
        fragment.restartSpeedMode();
    }


}
