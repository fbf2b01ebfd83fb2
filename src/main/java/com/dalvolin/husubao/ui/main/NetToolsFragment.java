/*
 * Hosts two tool pages in a ViewFlipper, chosen by a two-tab radio group; page 0 is the speed test
 * and page 1 is net repair. A tab change calls switchPage, then runs a short swipe whose end
 * listener restyles the tabs and re-enables the chosen page. Each page reports its own switch
 * through SwitchListener, which hides or shows the tab panel and the detail and history buttons.
 * The package's listener classes read and write the package-private fields directly, so those
 * fields are shared state.
 */
package com.dalvolin.husubao.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.dalvolin.husubao.R;

public class NetToolsFragment extends Fragment {
	
	public NetToolsFragment() {
	}


	/**
	 * Each hosted page must implement this contract. The layout's two page fragments are cast to
	 * it, so a page that lacks it fails at the cast.
	 */
	public interface TestPage {

		void setControlsEnabled(boolean enabled);

		void setSwitchListener(SwitchListener listener);

		void restart();
	}


	public interface SwitchListener {

		/**
		 * 切换到某个功能页面
		 * 
		 * @param testPage 功能页面
		 * @param animating true-正在切换功能页面 false-功能页面已经完全切换完毕
		 */
		void onPageSwitch(TestPage testPage, boolean animating);
	}


	private ViewFlipper flipper;
	RadioGroup radioGroup;
	RadioButton netRepairButton;
	RadioButton speedTestButton;
	TestPage netRepairFragment;
	TestPage speedTestFragment;
	ImageView detailButton;
	ImageView historyButton;

	Animation detailInAnimation;
	Animation detailOutAnimation;
	Animation historyInAnimation;
	Animation historyOutAnimation;
	Animation netRepairSlideAnimation;
	Animation speedTestSlideAnimation;
	Animation showPanelAnimation;
	Animation hidePanelAnimation;
	private Interpolator interpolator;
	/**
	 * True between a page's switch-start and switch-end reports; CheckedChangeListener reads it to
	 * ignore tab changes.
	 */
	boolean animating;

	private Animation flipperInForward;
	private Animation flipperInBackward;
	private Animation flipperOutForward;
	private Animation flipperOutBackward;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(inflater, container, savedInstanceState, R.layout.fragment_net_tools);
	}


	private View createView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState, int layoutId) {
		View result = inflater.inflate(layoutId, container, false);
		interpolator = new AccelerateInterpolator();
		// With true, these animations slide from or to the left; with false, from or to the right.
		// switchPage picks the pair by direction.
		flipperInForward = AnimationUtils.makeInAnimation(result.getContext(), true);
		flipperOutForward = AnimationUtils.makeOutAnimation(result.getContext(), true);
		flipperInBackward = AnimationUtils.makeInAnimation(result.getContext(), false);
		flipperOutBackward = AnimationUtils.makeOutAnimation(result.getContext(), false);
		initViews(result);
		return result;
	}

	
	private void initViews(View view) {
		// The two pages are <fragment> tags in this fragment's layout, so they belong to its child
		// fragment manager.
		FragmentManager fm = getChildFragmentManager();
		flipper = (ViewFlipper) view.findViewById(R.id.main_flipper);
		// Starts on page 0, which CheckedChangeListener maps to the speed-test tab.
		flipper.setDisplayedChild(0);

		netRepairFragment = (TestPage) fm.findFragmentById(R.id.netrepairFragment);
		// pageSwitchListener is already set here, because field initializers run in the
		// constructor, before onCreateView.
		netRepairFragment.setSwitchListener(pageSwitchListener);
		speedTestFragment = (TestPage) fm.findFragmentById(R.id.speedTestFragment);
		speedTestFragment.setSwitchListener(pageSwitchListener);

		radioGroup = (RadioGroup) view.findViewById(R.id.repair_velocity_radiogroup);
		speedTestButton = (RadioButton) view.findViewById(R.id.speedTestButton);
		netRepairButton = (RadioButton) view.findViewById(R.id.netrepairButton);
		radioGroup.setOnCheckedChangeListener(new CheckedChangeListener(this));

		detailButton = (ImageView) view.findViewById(R.id.netrepair_detail_button);
		detailButton.setOnClickListener(new DetailClickListener(this));

		historyButton = (ImageView) view.findViewById(R.id.netrepair_history_button);
		historyButton.setOnClickListener(new HistoryClickListener(this));

		initAnimations();
	}


	/**
	 * RadioGroup.setEnabled does not reach its children, so each button is set too, walking from
	 * the last child to the first.
	 */
	void setControlsEnabled(boolean enabled) {
		radioGroup.setEnabled(enabled);
		for (int i = radioGroup.getChildCount() - 1; i >= 0; --i) {
			radioGroup.getChildAt(i).setEnabled(enabled);
		}
	}


	void setControlsVisibility(int visibility) {
		radioGroup.setVisibility(visibility);
		for (int i = radioGroup.getChildCount() - 1; i >= 0; --i) {
			radioGroup.getChildAt(i).setVisibility(visibility);
		}
	}


	/**
	 * 创建动画
	 */
	private void initAnimations() {
		// The panel hides by sliding down three times the layout height; with a 50 px height, that
		// is 150 px.
		int height = radioGroup.getLayoutParams().height;
		hidePanelAnimation = createSlideAnimation(0, 0, 0, height * 3);
		hidePanelAnimation.setAnimationListener(animationStartListener);
		showPanelAnimation = createSlideAnimation(0, 0, height * 3, 0);
		showPanelAnimation.setAnimationListener(animationStartListener);

		// The detail button slides 200 px right to leave and back to enter, and the history button
		// does the same to the left. Each slide lasts 500 ms and keeps its end offset, so a hidden
		// button stays off-screen until it is cleared or slid back.
		detailInAnimation = createSlideAnimation(200, 0, 0, 0);
		detailOutAnimation = createSlideAnimation(0, 200, 0, 0);

		historyInAnimation = createSlideAnimation(-200, 0, 0, 0);
		historyOutAnimation = createSlideAnimation(0, -200, 0, 0);

		netRepairButton.requestLayout();

		// Each swipe goes half the group's width. A 400 px group gives 200 px right for the
		// net-repair swipe and 200 px left for the speed-test swipe.
		netRepairSlideAnimation = createSwipeAnimation(radioGroup.getLayoutParams().width / 2,
				interpolator, animationEndListener);
		speedTestSlideAnimation = createSwipeAnimation(-radioGroup.getLayoutParams().width / 2,
				interpolator, animationEndListener);
	}


	private static Animation createSlideAnimation(float xFrom, float xTo, float yFrom, float yTo) {
		Animation animation = new TranslateAnimation(xFrom, xTo, yFrom, yTo);
		animation.setFillAfter(true);
		animation.setDuration(500);
		return animation;
	}


	private static Animation createSwipeAnimation(float xTo, Interpolator interpolator, Animation.AnimationListener listener) {
		Animation result = new TranslateAnimation(0, xTo, 0, 0);
		// Unlike the slides, swipes do not keep their offset. The tab snaps back after 80 ms, and
		// the end listener then restyles it.
		result.setFillAfter(false);
		result.setInterpolator(interpolator);
		result.setDuration(80);
		result.setAnimationListener(listener);
		return result;
	}


    /**
     * Returns false and does nothing if nextChild is already shown. Otherwise it disables both
     * pages' controls and flips: leaving page 0 uses the pair that enters from the right, and
     * leaving page 1 uses the pair that enters from the left.
     */
    final boolean switchPage(int nextChild) {
		boolean result = false;
		int currentChild = flipper.getDisplayedChild();
		if (currentChild != nextChild) {
			// Page controls stay disabled until RepairAnimationListener re-enables the page whose
			// tab swipe finished.
			netRepairFragment.setControlsEnabled(false);
			speedTestFragment.setControlsEnabled(false);
			if (currentChild == 0) {
				flipper.setInAnimation(flipperInBackward);
				flipper.setOutAnimation(flipperOutBackward);
			} else {
				flipper.setInAnimation(flipperInForward);
				flipper.setOutAnimation(flipperOutForward);
			}
			flipper.setDisplayedChild(nextChild);
			result = true;
		}
		return result;
	}


    /**
	 * 处理来自两个功能页面的监听器
	 */
	private final SwitchListener pageSwitchListener = new FragmentSwitchHandler(this);

	/**
	 * Panel显示/隐藏动画的监听器
	 */
	private final Animation.AnimationListener animationStartListener = new FlipperAnimationListener(this);

	/**
	 * 滑动动画的监听器
	 */
	private final Animation.AnimationListener animationEndListener = new RepairAnimationListener(this);

}
