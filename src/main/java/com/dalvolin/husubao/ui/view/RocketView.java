/*
 * Animates a rocket on a transparent SurfaceView from a background render loop. A RenderTask
 * registered as the surface callback starts once the surface exists, then every 20 ms clears the
 * canvas and asks the current FlightPhase to draw, passing the milliseconds since the last frame.
 * The rocket hovers with a small diagonal bob until advancePhase switches to RisingPhase, which
 * moves it up off the top; when a phase reports nothing more to draw the loop ends and the launch
 * callback runs once on the UI thread. Detaching the view cancels the loop.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.ThreadPools;

public class RocketView extends SurfaceView {

	private final static int FRAME_COUNT = 3;

	private final Drawable[] frames = new Drawable[FRAME_COUNT];

	private final int frameWidth;

	private final int frameHeight;

	/**
	 * volatile because advancePhase writes it on the caller's thread while the render thread reads
	 * it every frame.
	 */
	private volatile FlightPhase phase;

	private RenderTask renderTask;

	private Runnable launchCallback;

	public RocketView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setZOrderOnTop(true);
		int width = 0, height = 0;
		int[] resources = new int[]{
				R.drawable.starting_dialog_rocket_l,
				R.drawable.starting_dialog_rocket_m,
				R.drawable.starting_dialog_rocket_s,
		};
		for (int i = 0; i < frames.length; ++i) {
			Drawable drawable = context.getResources().getDrawable(resources[i]);
			frames[i] = drawable;
			// Frame size is taken from the last drawable loaded and used for every frame.
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			drawable.setBounds(0, 0, width, height);
		}
		this.frameWidth = width;
		this.frameHeight = height;
		this.phase = new HoverPhase();
		this.renderTask = new RenderTask();
		getHolder().addCallback(this.renderTask);
	}

	@Override
	protected void onDetachedFromWindow() {
		if (this.renderTask != null) {
			this.renderTask.cancel(true);
			this.renderTask = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * 设定一个回调，此回调会在本View播放完火箭升空动画后被调用
	 * @param callback 回调，可为null
	 */
	public void setOnLaunchSucceededCallback(Runnable callback) {
		this.launchCallback = callback;
	}

	/**
	 * 状态前进到下一阶段
	 */
	public void advancePhase() {
		// Hover becomes Rising; Rising returns itself, so later calls change nothing.
		this.phase = this.phase.nextPhase();
	}

	/**
	 * 渲染任务
	 */
	private class RenderTask extends AsyncTask<Void, Void, Void> implements SurfaceHolder.Callback {

		/**
		 * 要渲染到的Surface的Holder
		 */
		private SurfaceHolder holder;

		private final Object lock = new Object();

		private long lastFrameTime;

		private boolean started;

		@Override
		protected Void doInBackground(Void... params) {
			return renderLoop(params);
		}

		@Override
		protected void onPostExecute(Void nouse) {
			onRenderFinished(nouse);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			synchronized (lock) {
				this.holder = holder;
				holder.setFormat(PixelFormat.RGBA_8888);
			}
			// A surface created again later only updates the holder; the task is started once.
			if (!started) {
				started = true;
				executeOnExecutor(ThreadPools.ExecutorHolder.getExecutor());
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			synchronized (lock) {
				this.holder = holder;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Taking the lock makes this callback wait until any frame being drawn has been
			// posted.
			synchronized (lock) {
			}
		}

		protected Void renderLoop(Void... params) {
			while (!isCancelled()) {
				long now = SystemClock.elapsedRealtime();
				// The first frame gets zero elapsed time, so phases start without a jump; later
				// values include the 20 ms sleep and drawing time.
				long elapsed = (this.lastFrameTime == 0L ? 0L : now - this.lastFrameTime);
				boolean done = false;
				synchronized (lock) {
					SurfaceHolder holder = this.holder;
					Canvas canvas;
					// With no surface, or when lockCanvas returns null, the frame is skipped and
					// the loop keeps retrying.
					if (holder != null && (canvas = holder.lockCanvas()) != null) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						// 当前阶段不再需要绘制时结束渲染
						done = !RocketView.this.phase.draw(canvas, elapsed);
						holder.unlockCanvasAndPost(canvas);
					}
				}
				if (done)
					return null;
				this.lastFrameTime = now;
				try {
					Thread.sleep(20L);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		protected void onRenderFinished(Void nouse) {
			// Runs on the UI thread after the loop returns; the callback is cleared before it
			// runs, so it fires at most once.
			Runnable r = RocketView.this.launchCallback;
			if (r != null) {
				RocketView.this.launchCallback = null;
				r.run();
			}
			RocketView.this.renderTask = null;
		}

		@Override
		protected void onCancelled() {
			RocketView.this.renderTask = null;
		}
	}

	/**
	 * 火箭所处的阶段。接口必须在诸如“悬停”，“升空”等的阶段中实现。
	 */
	private abstract class FlightPhase {

		protected final static long NANOS_PER_UNIT = 1000000L;

		private int frameIndex;
		private int frameTime;

		protected Drawable nextFrame(int frameCount, long elapsed) {
			final int FRAME_TO_NEXT = 100;
			// Frames advance every 100 ms of accumulated time and wrap to 0 after frameCount
			// frames; leftover time carries to the next frame.
			this.frameTime += elapsed;
			if (this.frameTime >= FRAME_TO_NEXT) {
				this.frameTime -= FRAME_TO_NEXT;
				this.frameIndex += 1;
				if (this.frameIndex >= frameCount)
					this.frameIndex = 0;
			}
			return frames[this.frameIndex];
		}

		protected int getCenteredX(Canvas canvas) {
			return (canvas.getWidth() - frameWidth) >> 1;
		}

		protected int getCenteredY(Canvas canvas) {
			return (canvas.getHeight() - frameHeight) >> 1;
		}

		/**
		 * 绘制当前帧，并返回是否需要继续绘制。
		 * @return 返回是否需要继续绘制
		 */
		public abstract boolean draw(Canvas canvas, long elapsed);

		/**
		 * 前往下一阶段
		 * @return 下一阶段的实例
		 */
		public abstract FlightPhase nextPhase();
	}

	/**
	 * 悬停阶段
	 */
	private class HoverPhase extends FlightPhase {

		private final static long MAX_OFFSET = 4000000L;

		private final static long STEP = 10000L;

		private long offset;
		private long time;

		/**
		 * 当前是否上升
		 */
		private boolean rising;

		private final long scale;

		public HoverPhase() {
			DisplayMetrics metrics = RocketView.this.getResources().getDisplayMetrics();
			// Integer division: 480 dpi gives 3, and densities under 160 give 0, so no bob.
			this.scale = metrics.densityDpi / 160;
		}

		/**
		 * 悬停
		 */
		@Override
		public boolean draw(Canvas canvas, long elapsed) {
			// The offset moves 10000 units per ms, so a sweep between 0 and MAX_OFFSET takes 400
			// ms before it reverses.
			long delta = STEP * elapsed;
			if (this.rising) {
				this.offset -= delta;
				if (this.offset < 0) {
					this.offset = 0;
					this.rising = !this.rising;
				}
			} else {
				this.offset += delta;
				if (this.offset > MAX_OFFSET) {
					this.offset = MAX_OFFSET;
					this.rising = !this.rising;
				}
			}
			// In pixels, MAX_OFFSET with a scale of 3 over NANOS_PER_UNIT gives 12 px; the same
			// offset shifts both axes, so the bob runs diagonally.
			int outOffset = Long.valueOf(this.offset * this.scale / NANOS_PER_UNIT).intValue();

			int top = getCenteredY(canvas) + outOffset;
			int left = getCenteredX(canvas) + outOffset;
			Drawable drawable = nextFrame(3, elapsed);
			drawable.setBounds(left, top, left + frameWidth, top + frameHeight);
			drawable.draw(canvas);
			return true;
		}

		@Override
		public FlightPhase nextPhase() {
			return new RisingPhase(this.offset, this.time);
		}
	}

	/**
	 * 上升阶段
	 */
	private class RisingPhase extends FlightPhase {

		private final int startX;

		private final long speed;

		private long accumulatedTime;

		private int currentY;

		private boolean finished;

		public RisingPhase(float fromOffset, float fromTime) {
			this.startX = (RocketView.this.getWidth() - frameWidth) >> 1;
			this.currentY = (RocketView.this.getHeight() - frameHeight) >> 1;
			// speed times elapsed ms over NANOS_PER_UNIT gives pixels, height/500 per ms, so the
			// rise covers the view height in 500 ms: 40 px per 20 ms frame on a 1000 px view.
			this.speed = RocketView.this.getHeight() * 2000L;
		}

		/**
		 * 上升
		 */
		@Override
		public boolean draw(Canvas canvas, long elapsed) {
			if (!finished) {
				this.accumulatedTime += elapsed * this.speed;
				// Sub-pixel motion accumulates and only whole pixels move the rocket, with the
				// remainder carried over; a frame that does not reach one pixel returns false, as
				// does a finished rise, which ends the render loop.
				if (this.accumulatedTime >= NANOS_PER_UNIT) {
					long delta = this.accumulatedTime / NANOS_PER_UNIT;
					this.currentY -= delta;
					this.accumulatedTime -= delta * NANOS_PER_UNIT;

					Drawable drawable = nextFrame(2, elapsed);
					drawable.setBounds(this.startX, this.currentY, this.startX + frameWidth, this.currentY + frameHeight);
					drawable.draw(canvas);
					// Finished once the rocket's bottom edge passes the top of the view; the next
					// frame returns false.
					if (this.currentY + frameHeight <= 0)
						finished = true;
					return true;
				}
			}
			return false;
		}

		@Override
		public FlightPhase nextPhase() {
			return this;
		}
	}
}
