/*
 * Closes the owning BaseActivity when the view it is attached to is clicked.
 */
package com.dalvolin.husubao.ui;

import android.view.View;

class FinishClickListener implements View.OnClickListener {

    final BaseActivity owner;

    FinishClickListener(BaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.finish();
    }
}
