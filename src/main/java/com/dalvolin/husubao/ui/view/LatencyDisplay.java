/*
 * Turns a delay test result into text and plays a short dash animation before showing it. showText
 * stores the value through the subclass, and startLoading then starts a Timer whose RefreshTask
 * posts frame numbers to handler. The handler draws frames until timeoutMs has passed since
 * loading began, unless keepRunning is set. After that, stopLoading cancels the timer, calls the
 * reset callback and restores the stored text. state stops a second startLoading from creating
 * another timer while one runs.
 */
package com.dalvolin.husubao.ui.view;

import android.os.Message;
import android.os.SystemClock;

import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.DelayTestManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 延迟测速结果信息展示框接口
 */
public abstract class LatencyDisplay {
	/**
	 *加载状态
	 */
	private enum LoadState {
		loading, load
	}

	/**
	 * 动画初始状态
	 */
	private LoadState state = LoadState.load;
	/**
	 * 四帧动画
	 */
	private final String[] frames = { "-  ", "-- ", "---", "   " };

	/**
	 * 动画停止时间
	 */
	protected int timeoutMs = 1500;

	private ResetListener callback;

	public interface ResetListener {
		/** 动画停止时回调 */
		void onReset();
	}

	private Timer timer;
	private TimerTask timerTask;

	final RefreshHandler handler = new RefreshHandler(this);

	/**
	 * 更新测速结果
	 *
	 * @param result 测速结果数据
	 * @param isNeedLoading 超时后是否继续播放加载动画
	 */
	public void showLatency(DelayTestManager.TestResult result, boolean isNeedLoading) {
		if (result != null) {
			setUpdating(isNeedLoading);

			// Negative values show the empty marker, below 1000 show ms (350 gives "350" ms),
			// below 8000 show seconds with one decimal (2300 gives "2.3" s), and 8000 or more show
			// the timeout text.
			int txt = result.estimatedDelay;
			if (txt < 0) {
				showEmpty();
			} else if (txt < 1000) {
				showText(Integer.toString(txt), "ms");
			} else if (txt < 8000) {
				showText(String.format("%.1f", txt / 1000f), "s");
			} else {
				//超过一定范围显示超时
				showText("超时", "");
			}
		}
	}

	/**
	 * 更改测试结果
	 * @param result 测速结果
	 */
	public void showLatency(DelayTestManager.TestResult result) {
		showLatency(result, false);
	}

	/**
	 * 显示下一帧动画
	 */
	void showFrame(int frameIndex) {
		// Frames cycle by modulo, so index 5 shows frames[1].
		displayText(frames[frameIndex % frames.length], null);
	}

	/**
	 * 保存结果并开启加载动画，动画停止后显示该结果
	 * @param value 结果值
	 * @param unit 结果单位
	 */
	public void showText(String value, String unit) {
		storeText(value, unit);
		startLoading();
	}

	/** 隐藏动画,显示空结果 */
	public void showEmpty() {
		storeText("---", "");
		stopLoading();
		showValues("---", "");
	}

	/**
	 *开启定时器，展示动画
	 */
	protected void startLoading() {
		if (state != LoadState.loading) {
			// Marks when this loading run began; the handler measures timeoutMs from here, not
			// from each frame.
			this.lastRefreshTime = SystemClock.elapsedRealtime();
			state = LoadState.loading;
			displayText("-", null);
			frameIndex = 0;
			timer = new Timer();
			timerTask = new RefreshTask(this);
			// First tick after 100 ms, then every 200 ms; with the default 1500 ms timeout, ticks
			// at 100 through 1500 draw about eight frames before the 1700 ms tick stops it.
			timer.schedule(timerTask, 100, 200);
		}
	}

	/** 关闭动画 */
	protected void stopLoading() {
		if (state != LoadState.load) {
			if (callback != null) {
				callback.onReset();
			}
			// Drops frame messages already queued so none draws over the restored text after
			// stopping.
			handler.removeMessages(0);
			state = LoadState.load;
			if (timer != null) {
				timer.cancel();
				timer = null;
				timerTask.cancel();
				timerTask = null;
			}
			restoreText();
		}
	}

	/**
	 * 设置动画停止时间
	 * @param timeoutMs 毫秒
	 */
	public void setTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	protected long lastRefreshTime;
	int frameIndex = 0;

	protected abstract void restoreText();

	protected abstract void storeText(String value, String unit);

	public abstract void setTextSize(int size);

	protected abstract void showValues(String value, String unit);

	public abstract void setTextColor(int color);

	public abstract void displayText(String value, String unit);

	/**
	 * 设置回调
	 * @param callback 回调监听
	 */
	public void setCallback(ResetListener callback) {
		this.callback = callback;
	}

	public void reset() {
		stopLoading();
	}

	public void setUpdating(boolean keepRunning) {
		this.handler.keepRunning = keepRunning;
	}

	private static class RefreshHandler extends WeakHandler<LatencyDisplay> {

		public boolean keepRunning;

		public RefreshHandler(LatencyDisplay owner) {
			super(owner);
		}

		@Override
		protected void onMessage(LatencyDisplay owner, Message msg) {
			// msg.obj carries RefreshTask's frame counter; keepRunning, set by showLatency(result,
			// true), keeps frames going past timeoutMs until stopLoading is called another way.
			boolean inTime = SystemClock.elapsedRealtime() - owner.lastRefreshTime <= owner.timeoutMs;
			if (inTime || keepRunning) {
				int index = Integer.valueOf(msg.obj.toString());
				owner.showFrame(index);
			} else {
				owner.stopLoading();
			}
		}
	}
}
