/*
 * Recommendations page. Opening it marks two recommendation flags as read in AppSettings and sets
 * a back-arrow title bar. When AppSettings.isBeforeDeadline is true, the ViewFlipper moves to its
 * next child and a two-page ViewPager with a dot indicator is built, holding an M3 fragment and a
 * game-master fragment. Otherwise only the game-master fragment declared in the layout is used. In
 * both cases onRestart refreshes the game-master fragment.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 精品推荐页面
 */
public class RecommendedActivity extends BaseFragmentActivity
{

    private FragmentRecommendGameMaster gameMasterFragment;

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSettings.getInstance().markActionRecommendedRead();
        AppSettings.getInstance().markRecommendedM3Read();

        this.setContentView(R.layout.recommended_activity);
        UIUtils.setDisplayHomeArrow(this.getActionBar(), "精品推荐", new RecommendedCloseListener(this));
        if (AppSettings.isBeforeDeadline()) {
            this.initPager();
        } else {
            // The fragment is looked up from the layout by ID, and no pager is built in this
            // branch.
            this.gameMasterFragment = (FragmentRecommendGameMaster) this.getSupportFragmentManager().findFragmentById(R.id.fragment_gamemaster);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // findFragmentById can return null, so a refresh is attempted only when a fragment was
        // found.
        if (this.gameMasterFragment != null) {
            this.gameMasterFragment.refresh();
        }
    }

    private void initPager() {
        ImageView [] dotViews = null;
        ((ViewFlipper)this.findViewById(R.id.viewFlipper)).showNext();
    	this.pager = (ViewPager)this.findViewById(R.id.verticalViewPager);
    	dotViews = new ImageView[] {
                (ImageView)this.findViewById(R.id.image_first),
                (ImageView)this.findViewById(R.id.image_second)
        };
        // The dot order matches the fragment order below: index 0 is the M3 page and index 1 is
        // the game-master page.
        PageDotsListener listener = new PageDotsListener (dotViews);
        this.pager.setOnPageChangeListener(listener);
        List<Fragment> fragments = new ArrayList<> ();
        fragments.add (new RecommendM3Fragment ());
        this.gameMasterFragment = new FragmentRecommendGameMaster ();
        fragments.add (this.gameMasterFragment);
        // getItem returns the stored instances, so the adapter always hands back these same two
        // Fragment objects.
        FragmentStateAdapter adapter = new FragmentStateAdapter(this.getSupportFragmentManager(), fragments);
        this.pager.setAdapter(adapter);
    }
    
    
    private class FragmentStateAdapter extends FragmentStatePagerAdapter {

        final private List<Fragment> fragments;

        public FragmentStateAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

    }


    private class PageDotsListener implements ViewPager.OnPageChangeListener {

        private final ImageView[] dots;
        public int currentPage;
        /**
         * Starts at 0 to match the pager's first page; the constructor sets that dot's image.
         */
        private int lastPage = 0;

        public PageDotsListener(ImageView[] dots) {
            this.dots = dots;
            dots[lastPage].setImageResource(R.drawable.guidepage_dot_nor);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            updateDots();
            // lastPage is updated only after updateDots, which needs the old value; moving from
            // page 0 to 1 sets dot 0 to guidepage_dot_sel and dot 1 to guidepage_dot_nor.
            lastPage = currentPage;
        }

        /**
         * 更新小圆点
         */
        private void updateDots() {
            this.dots[this.lastPage].setImageResource(R.drawable.guidepage_dot_sel);
            this.dots[currentPage].setImageResource(R.drawable.guidepage_dot_nor);
        }
    }

}
