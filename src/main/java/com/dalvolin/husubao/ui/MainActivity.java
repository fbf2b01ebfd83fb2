/*
 * Main screen with two swipeable pages, the acceleration page and the network tools page, plus an
 * options menu inflated from a menu resource. A ViewPager gets its pages from a
 * FragmentPagerAdapter, its scroll events move the tab indicator, and clicks on the two tab views
 * set the current page.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.ui.main.MainFragment;
import com.dalvolin.husubao.ui.main.NetToolsFragment;
import com.dalvolin.husubao.ui.view.ViewPagerTab;

/**
 * 主界面：加速页和网络工具页两页，带主菜单
 */
public class MainActivity extends FragmenuActivityMainMenuOwner {

    private ViewPager pager;
    private ViewPagerTab pagerTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainfragment);
        // Cleared on every creation, so once this screen has been opened AppStart goes straight
        // here instead of to the guide.
        AppSettings.getInstance().setFirstEnterMain(false);
        this.pagerTab = (ViewPagerTab) findViewById(R.id.viewpager_tab);
        this.pager = (ViewPager) findViewById(R.id.main_viewpager);
        this.pager.setAdapter(new PageAdapter(getSupportFragmentManager()));
        this.pager.setOnPageChangeListener(new PageChangeListener());
        // The tab indexes 0 and 1 are pager positions, so they must match the page order in
        // PageAdapter.getItem.
        findViewById(R.id.velocity_frag1_tab).setOnClickListener(new TabClickListener(0));
        findViewById(R.id.velocity_frag2_tab).setOnClickListener(new TabClickListener(1));
    }

    /**
     * The pages read the notice extras from getIntent(), so a notice that reaches the running
     * screen must replace its intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actionbar_menu, menu);
        return true;
    }

    private static class PageAdapter extends FragmentPagerAdapter {

        PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only positions 0 and 1 are asked for because getCount returns 2, and any position
            // other than 0 gets the tools page. FragmentPagerAdapter calls this only when the
            // fragment manager holds no fragment for that page yet.
            return position == 0 ? new MainFragment() : new NetToolsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 as the page slides toward position + 1, so the
            // indicator follows the finger; halfway from page 0 to page 1 passes (0, 0.5).
            pagerTab.scrollForPosition(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class TabClickListener implements View.OnClickListener {

        private final int page;

        TabClickListener(int page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // The pager's scroll callbacks move the tab indicator, so a tab click needs no
            // separate indicator update.
            pager.setCurrentItem(page);
        }
    }
}
