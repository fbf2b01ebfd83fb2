/*
 * Abstract activity base that shows a loading animation for one second before the real page
 * appears. onCreate starts the animation and posts a delayed message to a DelayHandler. When that
 * message arrives, finishLoading stops the animation and calls the subclass hooks in a fixed
 * order: initData, then initViews, then refreshContent. onResume calls refreshContent only after
 * loading has finished.
 */
package com.dalvolin.husubao.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;

/**
 * 带加载动画的基类
 */
public abstract class LoadDelay extends BaseActivity {

	/**
	 * True from onCreate until the delayed message is handled. An onResume in that window skips
	 * refreshContent because finishLoading has not yet run initData or initViews.
	 */
	protected boolean loading;
	private AnimationDrawable loadingAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startLoading();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 加载过程中不刷新界面
		if (!loading) {
			refreshContent();
		}
	}

	/**
	 * 开始样式加载
	 */
	private void startLoading() {
		loading = true;
		setContentView(R.layout.loading);
		ImageView loadingImage = (ImageView) findViewById(R.id.image_loading);
		loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
		loadingAnimation.start();
		DelayHandler handler = new DelayHandler(this);
		// Waits 1000 ms. The handler is kept only in this local variable, so the message is not
		// cancelled anywhere in this class.
		handler.sendEmptyMessageDelayed(DelayHandler.MESSAGE_LOAD_DONE, 1000);
	}

	/**
	 * 完成加载
	 */
	private void finishLoading() {
		loading = false;
		loadingAnimation.stop();
		// Data is initialised first, then views, then content, and subclasses may rely on that
		// order.
		initData();
		initViews();
		refreshContent();
	}

	protected abstract void refreshContent();

	protected abstract void initViews();

	protected abstract void initData();

	private static class DelayHandler extends WeakHandler<LoadDelay> {

		public static final int MESSAGE_LOAD_DONE = 0;

		public DelayHandler(LoadDelay act) {
			super(act);
		}

		@Override
		protected void onMessage(LoadDelay act, Message msg) {
			switch (msg.what) {
			case MESSAGE_LOAD_DONE:
				act.finishLoading();
				break;
			}
		}

	}

}
