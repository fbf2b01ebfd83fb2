package com.dalvolin.husubao.ui;

import android.app.Activity;
import android.os.Bundle;

import com.dalvolin.husubao.utils.UIUtils;

/**
 * Base of the app's screens: registers each one with ActivityStack and gives it the title bar
 * with a back button that finishes the screen.
 */
public class BaseActivity extends Activity {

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

    public void setTitleText(String title) {
        UIUtils.setDisplayHomeArrow(getActionBar(), title, new FinishClickListener(this));
    }

    public void setTitleRes(int resId) {
        setTitleText(getString(resId));
    }

    public void setPageTitle(String title) {
        setTitleText(title);
    }
}
