/*
 * A touch listener on the SpareTraffic screen that never consumes an event.
 */
package com.dalvolin.husubao.ui;

import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {

    final SpareTraffic owner;

    TouchListener(SpareTraffic owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view go on to handle the touch itself, including clicks and
        // scrolling.
        return false;
    }
}
