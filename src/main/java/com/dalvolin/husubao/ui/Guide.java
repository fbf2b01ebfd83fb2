/*
 * Shows a three-page swipe guide with a dot indicator and opens MainActivity from a tap on the
 * last page. initViews inflates the pages once, and GuidePagerAdapter adds and removes those same
 * views. PageChangeListener updates the shared currentPage, moves the dot marker and reports pages
 * two and three to analytics once each. Leaving the screen in any way ends it, because onPause
 * calls finish.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导页
 */
public class Guide extends BaseActivity {

    private ViewPager pager;
    private ImageView[] dots;
    private List<View> pages;
    /**
     * Index of the page shown; PageChangeListener writes it and onClick reads it.
     */
    public int currentPage;
    private GuidePagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Each creation of the guide adds an about entry to the information list.
        InfoManager.INSTANCE.addInfo(InformationData.createAboutItem());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause means the guide is not kept in the back stack once another screen
        // covers it.
        finish();
    }

    private void initViews() {
        setContentView(R.layout.guide);
        pages = new ArrayList<View>(3);
        LayoutInflater inflater = getLayoutInflater();
        pages.add(inflater.inflate(R.layout.guide_lay01, null));
        pages.add(inflater.inflate(R.layout.guide_lay02, null));
        View view = inflater.inflate(R.layout.guide_lay03, null);
        pages.add(view);
        dots = new ImageView[] {
                (ImageView) findViewById(R.id.imageView1),
                (ImageView) findViewById(R.id.imageView2),
                (ImageView) findViewById(R.id.imageView3), };
        // The first dot starts with the drawable that marks the current page, and updateDots keeps
        // that convention.
        dots[0].setImageResource(R.drawable.guidepage_dot_nor);
        pager = (ViewPager) findViewById(R.id.verticalViewPager);
        pagerAdapter = new GuidePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new PageChangeListener());
        // Page one is reported here, because ViewPager does not call onPageSelected for the
        // initial page.
        MobclickAgent.onEvent(this, "activity_guide_page", "1");
        UserActionManager.INSTANCE.recordValue(14, 7);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_mess:
            // The tap acts only on the third page (index 2) and is ignored on earlier pages.
            if (this.currentPage == 2)
                startMainActivity();
            break;
        }
    }

    private void startMainActivity() {
        MobclickAgent.onEvent(this, "activity_guide_start");
        UserActionManager.INSTANCE.recordValue(14, 10);
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the guide, so pressing back on the main screen does not return here.
        finish();
    }

    /** 新手引导页的 PagerAdapter */
    private class GuidePagerAdapter extends PagerAdapter {

        public int getCount() {
            return pages.size();
        }

        /**
         * Adds the prebuilt page view to the pager and returns that view as the key, which
         * isViewFromObject compares by identity.
         */
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }

        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        /**
         * No state is saved or restored; initViews rebuilds the pages on each creation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Previously selected page; it still points at the old page while updateDots runs, because
         * it is updated afterwards.
         */
        private int selectedPosition = 0;
        /**
         * Each flag starts true and is cleared once its page is first reported, so returning to a
         * page does not report it again.
         */
        private boolean page2Tracked = true;
        private boolean page3Tracked = true;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int positon) {
            currentPage = positon;
            updateDots();
            this.selectedPosition = positon;
        }

        /**
         * Example: moving from page 0 to page 1 gives dots[0] the dot_sel drawable and dots[1] the
         * dot_nor drawable, then reports page two if it has not been reported yet.
         */
        private void updateDots() {
            dots[selectedPosition].setImageResource(R.drawable.guidepage_dot_sel);
            dots[currentPage].setImageResource(R.drawable.guidepage_dot_nor);
            switch (currentPage) {
            case 1:
                if (page2Tracked) {
                    page2Tracked = false;
                    MobclickAgent.onEvent(Guide.this, "activity_guide_page", "2");
                    UserActionManager.INSTANCE.recordValue(14, 8);
                }
                break;
            case 2:
                if (page3Tracked) {
                    page3Tracked = false;
                    MobclickAgent.onEvent(Guide.this, "activity_guide_page", "3");
                    UserActionManager.INSTANCE.recordValue(14, 9);
                }
                break;
            }
        }
    }

}
