/*
 * Click handler that finishes the RecommendedActivity it was created for, whatever view was
 * clicked.
 */
package com.dalvolin.husubao.ui;

import android.view.View;

class RecommendedCloseListener extends Object implements View.OnClickListener {

    final RecommendedActivity activity;

    RecommendedCloseListener(RecommendedActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
