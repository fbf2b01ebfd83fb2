/*
 * Draws a circular speed-score dial and runs it as a state machine of inner State classes. Each
 * state loads the bitmaps it needs into bitmapCache and releases the rest, draws itself from
 * onDraw, and advances one animation step per update. TickHandler drives the steps: an update
 * reschedules message 0 while it still has work, and setState queues a 200 ms tick so a new state
 * starts moving on its own. Touches and the public onNetworkCheck, onLongPress, show* and
 * setTargetSpeed methods go to the current state, which picks the next one. The shown number
 * creeps toward targetValue one unit per tick, and VpnSpeedPolicy turns a delay estimate into the
 * three targets.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.BitmapResource;
import com.dalvolin.husubao.resource.TileShaderPaint;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.SuperModeManager;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.DelayTestManager;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.dialog.SuperModeDialog;
import com.dalvolin.husubao.ui.helper.VpnSpeedPolicy;
import com.dalvolin.husubao.utils.UIUtils;

public class CenterOpenView extends View {
	private static final int FULL_ALPHA = 255;
	private static final int HALF_STEP = 50;
	private static final int DEFAULT_PROGRESS = 100;
	/**
	 * Static, so it is shared by every instance; StartingState sets it to 2000 and progress is
	 * clamped to it.
	 */
	private static int maxProgress = 5000;

	/**
	 * Set in onSizeChanged and used by all centering and hit-testing; both are 0 until the first
	 * layout.
	 */
	private int width, height;

	/**
	 * Called by IdleState, SuperModeState and StartingState when they finish, so
	 * setOnOwnerListener must run before those paths or the call fails on null.
	 */
	private Listener owner;

	public interface Listener {
		public void onSecondPageClick(CenterOpenView view);

		public void onStateClick(CenterOpenView view);

		public void onSpeedModeClick(CenterOpenView view);
	}

	/**
	 * Scratch values that each draw helper overwrites; they hold nothing between calls.
	 */
	private int drawLeft, drawTop;

	/**
	 * Keyed by drawable resource id. recycleBitmapsExcept calls release on entries but leaves them
	 * in the array, so get still returns the resource object afterwards.
	 */
	private final SparseArray<BitmapResource> bitmapCache = new SparseArray<>();
	private Context context;
	private State state;
	private Paint ringPaint;
	/** 抗锯齿 */
	private Paint textPaint;
	private Paint alphaPaint;
	private Paint gradientPaint;
	private Paint borderPaint;

	/**
	 * Shared by several states: it is the red-overlay alpha in transitions and the rocket alpha in
	 * StartingState.
	 */
	private int overlayAlpha = 0;
	/**
	 * Vertical shift of the second arc in drawSweep; SweepState starts it at the window height and
	 * lowers it 15 per tick.
	 */
	private int sweepOffset = 0;
	/**
	 * Shifts the animation-background circle vertically; StartingState resets it to 0.
	 */
	private float waveOffset = 0;
	private float waveScale = 1f;
	private int animStep = 0;
	/**
	 * The load() value of main_ring_window, read once in initPaints; it sets the text layout and
	 * the touch radius.
	 */
	private int ringSize;
	private int ringOffset;

	/**
	 * Text baselines, placed as fractions of ringSize on a 183-unit scale in onSizeChanged.
	 */
	private float valueY;
	private float hintY;
	private float unitY;

	/**
	 * Per-frame growth of waveScale, computed once per WaveState in computeWaveScale.
	 */
	private float waveIncrement = 0;

	/**
	 * Reused scratch rectangle and path; each helper resets or rewinds the path after drawing so
	 * shapes don't pile up.
	 */
	private RectF ringRect;
	private Path ringPath;

	/**
	 * Made lazily by the init*Shader methods, each only while its field is null.
	 */
	private TileShaderPaint animBgShader;
	private TileShaderPaint windowShader;
	private TileShaderPaint rocketShader;

	private int progress = 0;
	private static final int SLOW_DELAY = 200;
	private static final int MEDIUM_DELAY = 80;
	private static final int FAST_DELAY = 20;
	/**
	 * Overwritten by initState in the constructor; 100 is also the value ToVpnClosedState restarts
	 * from.
	 */
	private int displayValue = DEFAULT_PROGRESS;
	private int targetValue;
	private int vpnClosedValue;
	private int superModeValue;
	/** 连接VPN开启后的提速值 */
	private int vpnOpenedValue;

	/**
	 * rocketStep counts the six jitter ticks; rocketAlpha counts down by 20 once the rocket is
	 * fully raised; rocketOffset is how far the rocket has risen.
	 */
	private int rocketStep = 0;
	private int rocketAlpha = 0;
	private int rocketOffset;

	private TickHandler tickHandler = new TickHandler(this);

	/**
	 * Uses message code 0 only; each message redraws the view and then steps the current state.
	 */
	private static final class TickHandler extends WeakHandler<CenterOpenView> {

		public TickHandler(CenterOpenView owner) {
			super(owner);
		}

		@Override
		protected void onMessage(CenterOpenView owner, Message msg) {
			// invalidate comes before update, so the redraw is queued even if update then replaces
			// the state.
			owner.invalidate();
			owner.state.update();
		}

		/**
		 * Pending tick 0 is removed first, so at most one tick is queued and a later schedule
		 * replaces an earlier delay.
		 */
		public void scheduleTick(long delay) {
			removeMessages(0);
			sendEmptyMessageDelayed(0, delay);
		}
	}

	// 状态
	abstract class State {
		/** Target Speed减去Display Speed的绝对值 */
		protected int speedDelta = 0;
		/**
		 * Alpha of the hint text, driven by stepFade.
		 */
		protected int alpha = FULL_ALPHA;
		private int fadeCycle = 0;
		private boolean fadingIn = true;

		private State() {
		}

		/**
		 * The default recomputes the three targets and returns -1, so setTargetSpeed leaves
		 * targetValue alone.
		 */
		protected int applySetting(int targetValue) {
			applyScheme(targetValue);
			return -1;
		}

		/**
		 * Called by a WaveState when the finger lifts inside the ring; the default falls back to a
		 * fresh IdleState.
		 */
		protected void switchToIdle() {
			setState(new IdleState());
		}

		protected void onClick() {
		}

		protected void onPause() {
		}

		protected void onStop() {
		}

		protected abstract void update();

		protected abstract void draw(Canvas canvas);

		/**
		 * Blinks the hint three times, then returns false so callers can go on. Each cycle steps
		 * alpha by 20 every 50 ms: 255 down 13 ticks to -5, clamped to 0, then up 13 ticks to 260,
		 * clamped to 255. That is about 1.3 s per cycle. A fourth pass resets alpha once. The
		 * counters live in the State instance, so each new state blinks again.
		 */
		protected boolean stepFade() {
			if (fadeCycle < 3) {
				if (fadingIn) {
					alpha -= 20;
					if (alpha < 0) {
						alpha = 0;
						fadingIn = false;
					}
				} else {
					alpha += 20;
					if (alpha > FULL_ALPHA) {
						fadeCycle += 1;
						alpha = FULL_ALPHA;
						fadingIn = true;
					}
				}
				tickHandler.scheduleTick(HALF_STEP);
				return true;
			} else if (fadeCycle == 3) {
				alpha = FULL_ALPHA;
				fadingIn = false;
				fadeCycle += 1;
				tickHandler.scheduleTick(HALF_STEP);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The passed delay feeds VpnSpeedPolicy once for each VPN mode.
		 */
		protected void applyScheme(int lastDelay) {
			superModeValue = VpnSpeedPolicy.speedFor(lastDelay,
					VpnSpeedPolicy.VpnState.SuperMode);
			vpnClosedValue = VpnSpeedPolicy.speedFor(lastDelay,
					VpnSpeedPolicy.VpnState.VpnClosed);
			vpnOpenedValue = VpnSpeedPolicy.speedFor(lastDelay,
					VpnSpeedPolicy.VpnState.VpnOpened);
		}
	}

	private class IdleState extends State {
		/**
		 * Loads its three bitmaps and the border gradient, then releases every other cached
		 * bitmap.
		 */
		public IdleState() {
			loadBitmap(R.drawable.main_ring_window_line);
			loadBitmap(R.drawable.main_ring_window);
			loadBitmap(R.drawable.main_ring_bg_red);
			initBorderGradient();
			recycleBitmapsExcept(R.drawable.main_ring_window_line,
					R.drawable.main_ring_window, R.drawable.main_ring_bg_red);
		}

		@Override
		public void draw(Canvas canvas) {
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_bg_red), ringPaint);
			drawDisplayValue(canvas, borderPaint);
			drawHint(canvas, "点击加速", alpha);
		}

		@Override
		public void update() {
			// While the hint is still blinking, the number is held; once stepFade returns false
			// the number moves toward targetValue.
			if (!stepFade()) {
				stepDisplay();
			}
		}

		@Override
		public void onClick() {
			// The wave keeps this idle state as nextState, drawing it underneath and returning to
			// it.
			setState(new RedWaveState(this));
		}

		@Override
		public void onPause() {
			// With no network, every value is zeroed and VpnOpenedState is entered at once with 0
			// shown, skipping the fade.
			if (NetManager.getInstance().isNetworkConnected()) {
				setState(new FadeToVpnOpenedState());
			} else {
				vpnClosedValue = vpnOpenedValue = superModeValue = targetValue = displayValue = 0;
				Toast.makeText(context, "当前您的网络已断开，连接后开始加速", Toast.LENGTH_LONG).show();
				setState(new VpnOpenedState());
			}
		}

		@Override
		public int applySetting(int targetValue) {
			applyScheme(targetValue);
			return vpnClosedValue;
		}

		@Override
		public void switchToIdle() {
			setState(this);
			owner.onSecondPageClick(CenterOpenView.this);
		}

		/**
		 * A long press does nothing while idle.
		 */
		@Override
		public void onStop() {
		}
	}

	private class CheckingState extends State {
		/**
		 * Three dots that dim in turn beneath the checking text.
		 */
		private Paint dot1Paint, dot2Paint, dot3Paint;
		private int dotStep = 0;

		public CheckingState() {
			initPaints();
			loadBitmap(R.drawable.main_ring_window_line);
			loadBitmap(R.drawable.main_ring_window);
			loadBitmap(R.drawable.main_ring_over);
		}

		private void initPaints() {
			dot1Paint = new Paint();
			dot2Paint = new Paint();
			dot3Paint = new Paint();
			dot1Paint.setColor(context.getResources().getColor(R.color.color_wsds_13));
			dot2Paint.setColor(context.getResources().getColor(R.color.color_wsds_13));
			dot3Paint.setColor(context.getResources().getColor(R.color.color_wsds_13));

			dot1Paint.setAlpha(FULL_ALPHA);
			dot2Paint.setAlpha(FULL_ALPHA);
			dot3Paint.setAlpha(FULL_ALPHA);

			dot1Paint.setAntiAlias(true);
			dot2Paint.setAntiAlias(true);
			dot3Paint.setAntiAlias(true);
		}

		@Override
		public void draw(Canvas canvas) {
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_over), ringPaint);

			// The measured width of the first glyph is added to height, so the baseline sits half
			// a glyph below center.
			textPaint.setTextSize(UIUtils.spToPixels(context, 25));
			float textX = (width - textPaint.measureText("正在检测")) / 2;
			float textY = (height + textPaint.measureText("正在检测", 0, 1)) / 2;
			textPaint.setColor(context.getResources().getColor(R.color.color_wsds_1));
			canvas.drawText("正在检测", textX, textY, textPaint);

			// Dots are 3 radii apart and 4 radii below the text baseline.
			int dotRadius = UIUtils.dipToPixels(context, 5);
			float dotX = width / 2;
			float dotY = textY + dotRadius * 4;
			canvas.drawCircle(dotX - dotRadius * 3, dotY, dotRadius, dot1Paint);
			canvas.drawCircle(dotX, dotY, dotRadius, dot2Paint);
			canvas.drawCircle(dotX + dotRadius * 3, dotY, dotRadius, dot3Paint);
		}

		@Override
		public void update() {
			switch (dotStep) {
			case 0:
				dot3Paint.setAlpha(FULL_ALPHA);
				dotStep = 1;
				tickHandler.scheduleTick(200);
				break;
			case 1:
				dot1Paint.setAlpha(100);
				dotStep = 2;
				tickHandler.scheduleTick(1000);
				break;
			case 2:
				dot1Paint.setAlpha(FULL_ALPHA);
				dot2Paint.setAlpha(100);
				dotStep = 3;
				tickHandler.scheduleTick(200);
				break;
			case 3:
				dot2Paint.setAlpha(FULL_ALPHA);
				dot3Paint.setAlpha(100);
				dotStep = 0;
				tickHandler.scheduleTick(200);
				break;
			}
		}

		@Override
		public void onPause() {
			super.onPause();
		}
	}

	private abstract class TransitionState extends State {
		/**
		 * Stays -1 until a subclass sets it; applySetting then resets fromAlpha to the current
		 * overlay alpha.
		 */
		protected int fromAlpha = -1, toAlpha = -1;

		public TransitionState() {
			loadBitmap(R.drawable.main_ring_window_line);
			loadBitmap(R.drawable.main_ring_window);
			loadBitmap(R.drawable.main_ring_over);
			loadBitmap(R.drawable.main_ring_bg_red);
			initRingGradient();
			initBorderGradient();
			recycleBitmapsExcept(R.drawable.main_ring_window_line,
					R.drawable.main_ring_window, R.drawable.main_ring_over,
					R.drawable.main_ring_bg_red);
		}

		/**
		 * The value is drawn twice, first in the ring gradient and then in the border gradient at
		 * overlayAlpha, so the number's color crossfades with the red background.
		 */
		@Override
		public void draw(Canvas canvas) {
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_over), ringPaint);

			alphaPaint.setAlpha(overlayAlpha);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_bg_red), alphaPaint);
			drawDisplayValue(canvas, gradientPaint);
			borderPaint.setAlpha(overlayAlpha);
			drawDisplayValue(canvas, borderPaint);
		}

		/**
		 * Keeping the current overlayAlpha as fromAlpha lets a retarget fade on from where it is
		 * instead of jumping.
		 */
		@Override
		protected int applySetting(int targetValue) {
			super.applySetting(targetValue);
			fromAlpha = overlayAlpha;
			return -1;
		}

		@Override
		public void update() {
			if (!stepDisplay()) {
				onFinish();
			}
		}

		protected abstract void onFinish();
	}

	private class FadeToVpnClosedState extends TransitionState {
		/**
		 * Fades the red overlay in, from 0 to 255, while the number moves to vpnClosedValue.
		 */
		public FadeToVpnClosedState() {
			super();
			targetValue = vpnClosedValue;
			speedDelta = Math.abs(displayValue - targetValue);
			fromAlpha = 0;
			toAlpha = FULL_ALPHA;
			overlayAlpha = fromAlpha;
		}

		@Override
		public void update() {
			super.update();
			int delta = Math.abs(displayValue - targetValue);
			// Example: display 80 and target 60 give speedDelta 20; at delta 10 this is 255 -
			// (int)127.5 = 128. With speedDelta 0, 0f/0 is NaN, which casts to 0, giving toAlpha.
			overlayAlpha = toAlpha - (int) ((float) delta * (toAlpha - fromAlpha) / speedDelta);
		}

		@Override
		protected void onFinish() {
			setState(new IdleState());
		}

		@Override
		protected int applySetting(int targetValue) {
			super.applySetting(targetValue);
			return vpnClosedValue;
		}
	}

	private class FadeToVpnOpenedState extends TransitionState {
		/**
		 * Fades the red overlay out, from 255 to 0, while the number moves to vpnOpenedValue.
		 */
		public FadeToVpnOpenedState() {
			super();
			targetValue = vpnOpenedValue;
			speedDelta = Math.abs(displayValue - targetValue);
			fromAlpha = FULL_ALPHA;
			toAlpha = 0;
			overlayAlpha = fromAlpha;
		}

		@Override
		public void update() {
			super.update();
			int delta = Math.abs(displayValue - targetValue);
			// Alpha is proportional to the distance left: full at the start and 0 on arrival. A
			// zero speedDelta gives NaN, which casts to 0.
			overlayAlpha = (int) ((float) delta * fromAlpha / speedDelta);
		}

		@Override
		protected void onFinish() {
			setState(new VpnOpenedState());
		}

		@Override
		protected int applySetting(int targetValue) {
			super.applySetting(targetValue);
			return vpnOpenedValue;
		}
	}

	private abstract class WaveState extends State {

		/**
		 * pressed is set when a touch ends outside the ring or is cancelled; released is set when
		 * it lifts inside. update reads them once a pulse completes.
		 */
		protected boolean pressed = false;
		protected boolean released = false;
		private boolean started = false;
		protected final State nextState;

		/**
		 * Runs before the subclass constructor loads its bitmaps, so the wave size can't be
		 * computed here.
		 */
		public WaveState(State nextState) {
			this.nextState = nextState;
			waveScale = 1f;
			animStep = 0;
		}

		/**
		 * Example: front 300 and back 270 give 1.5 * 30 / 300 = 0.15, so the pulse reaches scale
		 * 1.3 after two steps.
		 */
		protected void computeWaveScale() {
			waveIncrement = 1.5f * (bitmapCache.get(getFrontId()).load() - bitmapCache.get(getBackId()).load())
					/ bitmapCache.get(getFrontId()).load();
		}

		/**
		 * The pulse is drawn first, then the back ring, then nextState on top.
		 */
		@Override
		public void draw(Canvas canvas) {
			drawWave(canvas);
			drawBitmapCentered(canvas, bitmapCache.get(getBackId()), ringPaint);
			nextState.draw(canvas);
		}

		@Override
		public void update() {
			if (!started) {
				started = true;
				computeWaveScale();
			}
			if (released && animStep == 4) {
				// A release inside the ring snaps the number to its target before handing off to
				// nextState.switchToIdle.
				displayValue = targetValue;
				nextState.switchToIdle();
			} else if (pressed && animStep == 4) {
				// Ending outside the ring or cancelling returns to nextState without calling its
				// switchToIdle.
				setState(nextState);
			} else {
				tickHandler.scheduleTick(120);
			}
		}

		public void press() {
			pressed = true;
		}

		public void release() {
			released = true;
		}

		protected abstract int getFrontId();

		protected abstract int getBackId();

		@Override
		public void onClick() {
		}

		@Override
		public void onPause() {
			nextState.onPause();
		}

		@Override
		public void onStop() {
			nextState.onStop();
		}

		private void drawWave(Canvas canvas) {
			// Frame trace with increment i: step 0 draws at scale 1, full alpha; step 1 at 1+i
			// with 153 and at 1 with 255; step 2 at 1+2i with 76 and at 1+i with 153; step 3 at
			// 1+2i with 76. Step 4 draws nothing and restarts.
			switch (animStep) {
			case 0:
				waveScale = 1f;
				drawWaveFrame(canvas, FULL_ALPHA, getFrontId());
				animStep = 1;
				break;
			case 1:
				waveScale += waveIncrement;
				drawWaveFrame(canvas, 153, getFrontId());
				waveScale -= waveIncrement;
				drawWaveFrame(canvas, FULL_ALPHA, getFrontId());
				waveScale += waveIncrement;
				animStep = 2;
				break;
			case 2:
				waveScale += waveIncrement;
				drawWaveFrame(canvas, 76, getFrontId());
				waveScale -= waveIncrement;
				drawWaveFrame(canvas, 153, getFrontId());
				waveScale += waveIncrement;
				animStep = 3;
				break;
			case 3:
				drawWaveFrame(canvas, 76, getFrontId());
				animStep = 4;
				break;
			case 4:
				animStep = 0;
				break;
			}
		}
	}

	private class RedWaveState extends WaveState {
		/**
		 * The red pulse used from the idle screen; all cached bitmaps except its pair are
		 * released.
		 */
		public RedWaveState(State nextState) {
			super(nextState);
			loadBitmap(R.drawable.main_ring_bg_red);
			loadBitmap(R.drawable.main_ring_light_wave_red);
			recycleBitmapsExcept(R.drawable.main_ring_bg_red, R.drawable.main_ring_light_wave_red);
		}

		@Override
		protected int getFrontId() {
			return R.drawable.main_ring_light_wave_red;
		}

		@Override
		protected int getBackId() {
			return R.drawable.main_ring_bg_red;
		}
	}

	private class LightWaveState extends WaveState {
		/**
		 * The pulse used from VpnOpenedState.
		 */
		public LightWaveState(State nextState) {
			super(nextState);
			loadBitmap(R.drawable.main_ring_over);
			loadBitmap(R.drawable.haste_ring_light_wave_js);
			recycleBitmapsExcept(R.drawable.main_ring_over, R.drawable.haste_ring_light_wave_js);
		}

		@Override
		protected int getFrontId() {
			return R.drawable.haste_ring_light_wave_js;
		}

		@Override
		protected int getBackId() {
			return R.drawable.main_ring_over;
		}
	}

	private class HasteRingState extends WaveState {
		/**
		 * The pulse used from SuperModeState.
		 */
		public HasteRingState(State nextState) {
			super(nextState);
			loadBitmap(R.drawable.haste_ring_over_js);
			loadBitmap(R.drawable.haste_ring_light_wave_js);
			recycleBitmapsExcept(R.drawable.haste_ring_over_js,
					R.drawable.haste_ring_light_wave_js);
		}

		@Override
		protected int getFrontId() {
			return R.drawable.haste_ring_light_wave_js;
		}

		@Override
		protected int getBackId() {
			return R.drawable.haste_ring_over_js;
		}
	}

	/** 连接VPN后的状态 */
	class VpnOpenedState extends State {

		protected boolean dialogShown = false;
		/**
		 * Inside this class, owner names the view and hides the outer listener field of the same
		 * name.
		 */
		final CenterOpenView owner = CenterOpenView.this;

		public VpnOpenedState() {
			loadBitmap(R.drawable.main_ring_window_line);
			loadBitmap(R.drawable.main_ring_window);
			loadBitmap(R.drawable.main_ring_over);
			initRingGradient();
			initBorderGradient();
			recycleBitmapsExcept(R.drawable.main_ring_window_line, R.drawable.main_ring_window, R.drawable.main_ring_over);
		}

		@Override
		public void draw(Canvas canvas) {
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_over), ringPaint);
			drawDisplayValue(canvas, gradientPaint);
			drawHint(canvas, "开启极速模式", alpha);
		}

		@Override
		public void update() {
			stepDisplay();
		}

		@Override
		public void onClick() {
			// Starts a light pulse that returns to this state unless a wave is already current.
			if (!(state instanceof WaveState)) {
				setState(new LightWaveState(this));
			}
		}

		@Override
		public void onStop() {
			setState(new FadeToVpnClosedState());
		}

		@Override
		public int applySetting(int targetValue) {
			applyScheme(targetValue);
			return vpnOpenedValue;
		}

		@Override
		public void switchToIdle() {
			if (AppSettings.getInstance().isFirstLaunchSuperMode()) {
				AppSettings.getInstance().setFirstLaunchSuperMode(false);
				SuperModeDialog dialog = new SuperModeDialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setRejectListener(new CenterOpenDismissListener(this));
				dialog.setAcceptListener(new CenterOpenConfirmListener(this));
				dialog.show();
				dialogShown = true;
			} else if (!dialogShown) {
				setState(new StartingState());
			} else {
				setState(this);
			}
		}
	}

	// 超级模式
	private class SuperModeState extends State {
		/**
		 * Uses only its ring overlay and releases the three shaders that the rocket and sweep
		 * used.
		 */
		public SuperModeState() {
			loadBitmap(R.drawable.haste_ring_over_js);
			initRingGradient();
			recycleBitmapsExcept(R.drawable.haste_ring_over_js);
			if (animBgShader != null) {
				animBgShader.release();
			}
			if (windowShader != null) {
				windowShader.release();
			}
			if (rocketShader != null) {
				rocketShader.release();
			}
		}

		@Override
		public void draw(Canvas canvas) {
			// The number is drawn before the super-mode overlay, so the overlay covers it.
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window), ringPaint);
			drawDisplayValue(canvas, gradientPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.haste_ring_over_js), ringPaint);
			drawHint(canvas, "极速模式", alpha);
		}

		@Override
		public void update() {
			stepDisplay();
		}

		@Override
		public void onClick() {
			if (!(state instanceof WaveState)) {
				setState(new HasteRingState(this));
			}
		}

		@Override
		protected void onPause() {
			setState(new VpnOpenedState());
		}

		@Override
		public void onStop() {
			setState(new FadeToVpnClosedState());
		}

		@Override
		public int applySetting(int targetValue) {
			applyScheme(targetValue);
			return superModeValue;
		}

		@Override
		public void switchToIdle() {
			setState(this);
			owner.onSpeedModeClick(CenterOpenView.this);
		}
	}

	class StartingState extends State {
		/**
		 * Rocket launch into super mode. It needs the window, background and rocket shaders and
		 * resets all animation counters. rocketAlpha starts at a quarter of the window bitmap's
		 * height.
		 */
		public StartingState() {
			loadBitmap(R.drawable.haste_ring_over_js);
			initWindowShader();
			initAnimBgShader();
			initRocketShader();
			recycleBitmapsExcept(R.drawable.haste_ring_over_js);
			maxProgress = 2000;
			waveOffset = 0;
			progress = 0;
			rocketOffset = 0;
			rocketStep = 0;
			overlayAlpha = 0;
			rocketAlpha = bitmapCache.get(R.drawable.main_ring_window).getHeight() / 4;
		}

		@Override
		public void draw(Canvas canvas) {
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.haste_ring_over_js), ringPaint);
			drawAnimBg(canvas);
			// Once the rocket has risen its full height it is no longer drawn; the ring line is
			// redrawn last to frame it.
			if (rocketOffset != bitmapCache.get(R.drawable.haste_rocket).getHeight()) {
				drawRocket(canvas);
			}
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
		}

		@Override
		public void update() {
			// First six ticks, 200 ms apart: the rocket jitters between offsets 0 and 8 while
			// overlayAlpha climbs 130, 150, up to 230. After that, every 100 ms, it rises 50 px
			// until clamped at the rocket bitmap's height.
			if (rocketStep < 6) {
				// 火箭出现
				if (rocketStep % 2 == 0) {
					rocketOffset = 0;
				} else {
					rocketOffset = 8;
				}
				overlayAlpha = rocketStep * 20 + 130;
				rocketStep += 1;
				tickHandler.scheduleTick(200);
			} else {
				progress += DEFAULT_PROGRESS;
				if (progress >= maxProgress) {
					progress = maxProgress;
				}
				// 火箭运动
				rocketOffset += 50;
				if (rocketOffset > bitmapCache.get(R.drawable.haste_rocket).getHeight()) {
					rocketOffset = bitmapCache.get(R.drawable.haste_rocket).getHeight();
					tickHandler.scheduleTick(100);

					// Once clamped, the rocket fades. Example: window height 400 gives a start of
					// 100, so one tick gives 80 and overlay 80*255/100 = 204. Five ticks reach 0.
					rocketAlpha -= 20;
					overlayAlpha = rocketAlpha * FULL_ALPHA / (bitmapCache.get(R.drawable.main_ring_window).getHeight() / 4);
					if (rocketAlpha <= 0) {
						owner.onSpeedModeClick(CenterOpenView.this);
						setState(new SweepState(this));
						// Calling update at once starts the sweep's 10 ms ticks instead of waiting
						// for the 200 ms tick queued by setState.
						state.update();
					}
				} else {
					tickHandler.scheduleTick(100);
				}
			}
		}

		@Override
		public void switchToIdle() {
		}

		@Override
		public void onStop() {
			setState(new FadeToVpnClosedState());
		}
	}

	private class SweepState extends State {
		public SweepState(State previous) {
			loadBitmap(R.drawable.main_ring_over);
			initWindowShader();
			initAnimBgShader();
			recycleBitmapsExcept(R.drawable.main_ring_over);
			if (rocketShader != null) {
				rocketShader.release();
			}
			// The sweep starts one window height below, so the lens shape in drawSweep begins
			// empty.
			sweepOffset = bitmapCache.get(R.drawable.main_ring_window).getHeight();
		}

		@Override
		public void draw(Canvas canvas) {
			drawAnimBg(canvas);
			textPaint.setColor(Color.WHITE);
			drawDisplayValue(canvas, textPaint);

			canvas.save();
			drawLeft = (width - bitmapCache.get(R.drawable.main_ring_window).load()) / 2;
			drawTop = (height - bitmapCache.get(R.drawable.main_ring_window).getHeight()) / 2;
			canvas.translate(drawLeft, drawTop);
			drawSweep(canvas, bitmapCache.get(R.drawable.main_ring_window), windowShader.getPaint());
			canvas.restore();

			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_window_line), ringPaint);
			drawBitmapCentered(canvas, bitmapCache.get(R.drawable.main_ring_over), ringPaint);
		}

		@Override
		public void update() {
			sweepOffset -= 30 * 0.5;
			if (sweepOffset < -50) {
				setState(new ToSuperModeState());
			}
			if (sweepOffset >= -50) {
				tickHandler.scheduleTick(10);
			}
		}

		@Override
		public void onStop() {
			setState(new FadeToVpnClosedState());
		}
	}

	private class ToSuperModeState extends TransitionState {
		/**
		 * Created before the constructor body runs, so its constructor's bitmap and shader
		 * releases happen before the target is set.
		 */
		private State superModeState = new SuperModeState();

		public ToSuperModeState() {
			super();
			targetValue = superModeValue;
			speedDelta = Math.abs(displayValue - targetValue);
		}

		@Override
		public void draw(Canvas canvas) {
			superModeState.draw(canvas);
		}

		@Override
		public void update() {
			super.update();
		}

		@Override
		protected void onFinish() {
			setState(superModeState);
		}

		@Override
		protected int applySetting(int targetValue) {
			super.applySetting(targetValue);
			return superModeValue;
		}
	}

	private class ToVpnClosedState extends FadeToVpnClosedState {
		/**
		 * Restarts from 100 and counts to a closed value taken from a fresh delay result, with the
		 * red overlay fading in.
		 */
		public ToVpnClosedState() {
			super();
			displayValue = DEFAULT_PROGRESS;
			targetValue = VpnSpeedPolicy.speedFor(DelayTestManager.INSTANCE.getLastResult().estimatedDelay,
					VpnSpeedPolicy.VpnState.VpnClosed);
			speedDelta = Math.abs(displayValue - targetValue);
		}

		@Override
		public void update() {
			super.update();
		}

		/**
		 * State.onPause does nothing; the state then moves directly to VpnOpenedState.
		 */
		@Override
		public void onPause() {
			super.onPause();
			setState(new VpnOpenedState());
		}

		@Override
		protected int applySetting(int targetValue) {
			return super.applySetting(targetValue);
		}
	}

	/**
	 * initPaints loads the window bitmap for ringSize, and initState sets the values before the
	 * first state exists. The view starts idle whatever initState found.
	 */
	public CenterOpenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints();
		initState();
		state = new IdleState();
	}

	public void reset() {
	}

	/**
	 * Steps the current state once from outside the tick loop.
	 */
	public void tick() {
		state.update();
	}

	/**
	 * Drops the pending tick; the animation stops until something schedules again.
	 */
	public void pause() {
		tickHandler.removeMessages(0);
	}

	/** 从bitmapCache中获取某张图片如果没有就读一张 */
	private BitmapResource loadBitmap(int id) {
		BitmapResource bitmap = bitmapCache.get(id);
		if (bitmap == null) {
			bitmap = BitmapResource.of(getContext(), id);
			bitmapCache.put(id, bitmap);
		}
		return bitmap;
	}

	// 释放除了ids里的图片外的所有图片
	private void recycleBitmapsExcept(int... ids) {
		// Linear scan of cache keys against ids; matched entries are kept and every other one is
		// released in place.
		for (int i = 0; i < bitmapCache.size(); i++) {
			boolean needRecycle = true;
			for (int j = 0; j < ids.length; j++) {
				if (bitmapCache.keyAt(i) == ids[j]) {
					needRecycle = false;
					break;
				}
			}
			if (needRecycle) {
				recycleBitmap(bitmapCache.get(bitmapCache.keyAt(i)));
			}
		}
	}

	// 彻底释放图片
	private void recycleBitmap(BitmapResource bitmap) {
		if (bitmap != null) {
			bitmap.release();
		}
	}

	// 根据延时初始化各状态下的数值
	private void initState() {
		// Priority: a running super mode wins, then a running VPN service, otherwise the closed
		// value. The shown number starts equal to its target, so nothing counts up at launch.
		int delay = DelayTestManager.INSTANCE.getLastResult().estimatedDelay;
		vpnClosedValue = VpnSpeedPolicy.speedFor(delay, VpnSpeedPolicy.VpnState.VpnClosed);
		vpnOpenedValue = VpnSpeedPolicy.speedFor(delay, VpnSpeedPolicy.VpnState.VpnOpened);
		superModeValue = VpnSpeedPolicy.speedFor(delay, VpnSpeedPolicy.VpnState.SuperMode);
		if (SuperModeManager.INSTANCE.isRunning()) {
			targetValue = displayValue = superModeValue;
		} else {
			if (HuDalvoLinService.isRunning()) {
				targetValue = displayValue = vpnOpenedValue;// 已连接VPN
			} else {
				targetValue = displayValue = vpnClosedValue;// 未连接VPN
			}
		}
	}

	private void initPaints() {
		ringPaint = new Paint();
		alphaPaint = new Paint();
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(5);
		gradientPaint = new Paint();
		gradientPaint.setAntiAlias(true);
		gradientPaint.setStrokeWidth(5);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(5);

		ringRect = new RectF();
		ringPath = new Path();

		ringSize = loadBitmap(R.drawable.main_ring_window).load();
	}

	/**
	 * The three shader builders each load their bitmap if needed and clamp at the edges, so no
	 * tiling shows beyond the bitmap.
	 */
	private void initRocketShader() {
		if (rocketShader == null) {
			if (bitmapCache.get(R.drawable.haste_rocket) == null) {
				loadBitmap(R.drawable.haste_rocket);
			}
			rocketShader = TileShaderPaint.create(bitmapCache.get(R.drawable.haste_rocket), TileMode.CLAMP, TileMode.CLAMP);
		}
	}

	private void initAnimBgShader() {
		if (animBgShader == null) {
			if (bitmapCache.get(R.drawable.main_ring_animation_bg) == null) {
				loadBitmap(R.drawable.main_ring_animation_bg);
			}
			animBgShader = TileShaderPaint.create(bitmapCache.get(R.drawable.main_ring_animation_bg), TileMode.CLAMP, TileMode.CLAMP);
		}
	}

	private void initWindowShader() {
		if (windowShader == null) {
			if (bitmapCache.get(R.drawable.main_ring_window) == null) {
				loadBitmap(R.drawable.main_ring_window);
			}
			windowShader = TileShaderPaint.create(bitmapCache.get(R.drawable.main_ring_window), TileMode.CLAMP, TileMode.CLAMP);
		}
	}

	/**
	 * The gradient spans y from 0 to the ring background's height in canvas coordinates. Alpha is
	 * reset because TransitionState draws change this paint's alpha.
	 */
	private void initBorderGradient() {
		if (bitmapCache.get(R.drawable.main_ring_bg) == null) {
			loadBitmap(R.drawable.main_ring_bg);
		}
		Shader shader = new LinearGradient(0, 0, 0, bitmapCache.get(R.drawable.main_ring_bg).getHeight(),
				context.getResources().getColor(R.color.color_wsds_28), context.getResources().getColor(
				R.color.color_wsds_29), TileMode.CLAMP);
		borderPaint.setShader(shader);
		borderPaint.setAlpha(FULL_ALPHA);
	}

	private void initRingGradient() {
		if (bitmapCache.get(R.drawable.main_ring_bg) == null) {
			loadBitmap(R.drawable.main_ring_bg);
		}
		// 从上到下颜色渐变化
		Shader shader = new LinearGradient(0, 0, 0, bitmapCache.get(R.drawable.main_ring_bg).getHeight(), Color.rgb(1, 219, 205),
				Color.rgb(6, 177, 235), TileMode.CLAMP);

		// Shared with every state that draws the number in gradientPaint.
		gradientPaint.setShader(shader);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;

		// Example: height 500 and ringSize 366 give offset 67, value baseline 297, hint 347 and
		// unit 211.
		ringOffset = (height - ringSize) / 2;
		valueY = ringOffset + ringSize * 115 / 183.0f;
		hintY = ringOffset + ringSize * 140 / 183.0f;
		unitY = ringOffset + ringSize * 72 / 183.0f;
	}

	/** x和y是否在环内 */
	private boolean isTouchInRing(float x, float y) {
		// Points on or beyond the view edge are rejected before the circle test.
		if (x <= 0 || y <= 0 || x >= width || y >= height) {
			return false;
		}
		float radius = ringSize * 0.5f;
		float deltaX = width * 0.5f - x;
		float deltaY = height * 0.5f - y;
		// Strictly inside a circle of diameter ringSize centered on the view. Example: ringSize
		// 300 gives radius 150, so a touch 100 px right and 120 px down (about 156 px away)
		// misses.
		if (deltaX * deltaX + deltaY * deltaY < radius * radius) {
			return true;
		}
		return false;
	}

	private boolean stepDisplay() {
		// Moves one unit per tick. The wait sets the pace: remaining 1 to 5 waits 200 ms, 6 to 70
		// waits 80 ms, above 70 waits 20 ms. It returns false without scheduling only once the
		// target is reached, which ends the tick loop for states that only count.
		if (targetValue > displayValue) {
			displayValue += 1;
		} else if (targetValue < displayValue) {
			displayValue -= 1;
			if (targetValue > displayValue) {
				displayValue = targetValue;
			}
		}
		int delta = Math.abs(targetValue - displayValue);
		if (delta < 6 && delta > 0) {
			tickHandler.scheduleTick(SLOW_DELAY);
			return true;
		} else if (delta > 70) {
			tickHandler.scheduleTick(FAST_DELAY);
			return true;
		} else if (delta >= 6 && delta <= 70) {
			tickHandler.scheduleTick(MEDIUM_DELAY);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true so the view keeps receiving the UP or CANCEL that ends a press.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 如果按在圆环内
			if (isTouchInRing(event.getX(), event.getY())) {
				state.onClick();
			}
			break;
		case MotionEvent.ACTION_UP:
			// 如果放开时离开了圆
			if (!isTouchInRing(event.getX(), event.getY())) {
				// Ending outside the ring takes the same route as a cancel.
				releasePress();
			} else {
				if (state instanceof WaveState) {
					((WaveState) state).release();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:// 取消点击
			releasePress();
			break;
		}
		return true;
	}

	/** 放开点击 */
	private void releasePress() {
		// Sets the WaveState flag that returns to nextState without switchToIdle.
		if (state instanceof WaveState) {
			((WaveState) state).press();
		}
	}

	// 画
	@Override
	protected void onDraw(Canvas canvas) {
		state.draw(canvas);
	}

	private void drawHint(Canvas canvas, String hint, int alpha) {
		textPaint.setTextSize(UIUtils.spToPixels(context, 16));
		// Color is set before alpha because setColor also replaces the paint's alpha.
		textPaint.setColor(context.getResources().getColor(R.color.color_wsds_3));
		textPaint.setAlpha(alpha);
		float textWidth = textPaint.measureText(hint);
		float textX = (width - textWidth) / 2;
		canvas.drawText(hint, textX, hintY, textPaint);
	}

	// 画数值
	private void drawDisplayValue(Canvas canvas, Paint paint) {
		// A three-digit value shifts 7 dp left so the number and its unit stay centered together.
		// The unit is drawn at 16 sp right of the number on the higher unitY line, and the paint
		// is left at 16 sp.
		paint.setTextSize(UIUtils.spToPixels(context, 70));
		// 获取文字宽度
		String text = String.valueOf(displayValue);
		int offset = 0;
		if (text.length() == 3) {
			offset = UIUtils.dipToPixels(context, 7);
		}
		float textWidth = paint.measureText(text);

		float textX = (width - textWidth) / 2 - offset;
		canvas.drawText(text, textX, valueY, paint);

		paint.setTextSize(UIUtils.spToPixels(context, 16));
		textX = (width + textWidth) / 2 - offset;
		canvas.drawText("分", textX, unitY, paint);
	}

	private void drawAnimBg(Canvas canvas) {
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Centers the background square, then shifts it by the load() value minus its height, plus
		// waveOffset, so the circle sits at the bitmap's bottom.
		drawLeft = (width - bitmapCache.get(R.drawable.main_ring_animation_bg).load()) / 2;
		drawTop = (height - bitmapCache.get(R.drawable.main_ring_animation_bg).load()) / 2;
		canvas.translate(drawLeft, drawTop + bitmapCache.get(R.drawable.main_ring_animation_bg).load()
				- bitmapCache.get(R.drawable.main_ring_animation_bg).getHeight() + waveOffset);
		drawFillCircle(canvas, bitmapCache.get(R.drawable.main_ring_animation_bg), animBgShader.getPaint());
		canvas.restore();
	}

	private void drawRocket(Canvas canvas) {
		canvas.save();
		drawLeft = (width - bitmapCache.get(R.drawable.haste_rocket).load()) / 2;
		drawTop = (height - bitmapCache.get(R.drawable.haste_rocket).load()) / 2;
		// The canvas moves up by rocketOffset while drawTopCircle moves the circle down by the
		// same amount. The clip stays still on screen while the shader's rocket image rises
		// through it.
		canvas.translate(drawLeft, drawTop - rocketOffset);
		rocketShader.getPaint().setAlpha(overlayAlpha);
		drawTopCircle(canvas, bitmapCache.get(R.drawable.haste_rocket), rocketShader.getPaint());
		canvas.restore();
	}

	// 画一张图片
	private void drawBitmapCentered(Canvas canvas, BitmapResource resource, Paint paint) {
		if (resource != null) {
			// Centers the bitmap on the view, using load() horizontally and getHeight()
			// vertically, and stretches it into that rectangle.
			drawLeft = (width - resource.load()) / 2;
			drawTop = (height - resource.getHeight()) / 2;
			ringRect.set(drawLeft, drawTop, drawLeft + resource.load(), drawTop + resource.getHeight());
			canvas.drawBitmap((Bitmap) resource.get(), null, ringRect, paint);
		}
	}

	// 以图片宽度为直径底部对齐画圆
	private void drawFillCircle(Canvas canvas, BitmapResource resource, Paint paint) {
		if (resource != null) {
			float radius = resource.load() * 0.5f;
			// The circle's diameter is the load() value, and it touches the bottom of the bitmap
			// area minus waveOffset.
			ringPath.addCircle(radius, resource.getHeight() - radius - waveOffset, radius, Path.Direction.CW);
			canvas.drawPath(ringPath, paint);
			ringPath.rewind();
		}
	}

	private void drawTopCircle(Canvas canvas, BitmapResource resource, Paint paint) {
		if (resource != null) {
			float radius = resource.load() * 0.5f;
			ringPath.addCircle(radius, radius + rocketOffset, radius, Path.Direction.CW);
			canvas.drawPath(ringPath, paint);
			ringPath.rewind();
		}
	}

	// 在图片上画扇形
	private void drawSweep(Canvas canvas, BitmapResource resource, Paint paint) {
		if (resource != null) {
			// 第一个参数取出扇形角度的半边值，第二个参数要小于1
			int angle = (int) (Math.acos((double) sweepOffset / resource.load()) / 2 / Math.PI * 360);
			ringRect.set(0, 0, resource.load(), resource.getHeight());
			ringPath.arcTo(ringRect, 270 - angle, angle * 2);
			ringRect.set(0, -sweepOffset, resource.load(), resource.getHeight() - sweepOffset);
			ringPath.arcTo(ringRect, 90 - angle, angle * 2);
			ringPath.close();
			canvas.drawPath(ringPath, paint);
			ringPath.reset();
		}
	}

	private void drawWaveFrame(Canvas canvas, int alpha, int resid) {
		canvas.save();
		// Scaling about the view center makes the pulse grow evenly in all directions.
		canvas.scale(waveScale, waveScale, width / 2, height / 2);
		alphaPaint.setAlpha(alpha);
		drawBitmapCentered(canvas, bitmapCache.get(resid), alphaPaint);
		canvas.restore();
	}

	public void setOnOwnerListener(Listener listener) {
		owner = listener;
	}

	public Listener getOwner() {
		return owner;
	}

	/**
	 * Only swaps the state and queues a tick. The new state's update runs 200 ms later, and
	 * drawing waits for that tick's invalidate.
	 */
	void setState(State state) {
		this.state = state;
		tickHandler.scheduleTick(SLOW_DELAY);
	}

	public void onNetworkCheck() {
		state.onPause();
	}

	public void onLongPress() {
		state.onStop();
	}

	public void showChecking() {
		setState(new CheckingState());
	}

	public void showSuperMode() {
		setState(new SuperModeState());
	}

	public void showVpnClosed() {
		setState(new ToVpnClosedState());
	}

	// 设置目标速度
	public void setTargetSpeed(int rtt) {
		// -1 means the current state keeps its target. Otherwise the new target and speedDelta are
		// set and update runs at once. In VpnOpenedState, for example, the number heads toward
		// vpnOpenedValue for that delay.
		int newValue = state.applySetting(rtt);
		if (newValue != -1) {
			targetValue = newValue;
			state.speedDelta = Math.abs(targetValue - displayValue);
			state.update();
		}
	}

}
