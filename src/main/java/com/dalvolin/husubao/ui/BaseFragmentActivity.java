/*
 * Registers each screen built on the support FragmentActivity with ActivityStack and reports its
 * resume, pause, stop and destroy to it. Every hook calls the superclass first and then notifies
 * the stack, so the stack sees each lifecycle step only after the superclass has handled it.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The support FragmentActivity twin of BaseActivity: registers the screen with ActivityStack.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.pushActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityStack.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityStack.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.onActivityDestroyed(this);
    }
}
