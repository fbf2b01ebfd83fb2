/*
 * Draws a ring-shaped repair button whose drawing, touch handling and animation come from the
 * current State: idle, pressed or repairing. A press inside the circular button switches to the
 * pressed state, which plays a pulse. Releasing inside notifies the listener once, and the next
 * completed pulse cycle switches to the repairing animation. FrameHandler drives the animation:
 * each delivered message calls the state's update, which may schedule the next message 100 ms
 * later, and then invalidates. Each state change releases every registered resource outside the
 * new state's set. Drawing positions each bitmap through the shared offsetX/offsetY fields, so the
 * order of assignments and draws matters.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalvolin.husubao.CapacityHashSet;
import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.BitmapResource;
import com.dalvolin.husubao.resource.Releasable;
import com.dalvolin.husubao.resource.ReleaseGroup;
import com.dalvolin.husubao.resource.TileShaderPaint;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.Set;

public class NetRepairView extends View {

    /**
     * Height of the bright board band in the repairing state, and how far the band moves down on
     * each frame.
     */
    private static final int RING_MARGIN = 80;
    /**
     * Splits the pulse growth into three scale steps, and sets the number of draws each signal
     * phase lasts.
     */
    private static final int FRAME_COUNT = 3;

    private final ReleaseGroup resourceManager = new ReleaseGroup();
    /**
     * Posts message 0 to advance the current state and redraw; the Pressed and Repairing updates
     * reschedule it, which keeps the animation running.
     */
    private final FrameHandler refreshHandler = new FrameHandler(this);
    private final TileShaderPaint boardShader;

    private final Paint defaultPaint = new Paint();
    private final Paint alphaPaint;
    private final Paint textPaint;

    /**
     * Reused every repairing frame for the band rectangle and rewound after each draw, so
     * rectangles do not pile up.
     */
    private final Path clipPath;
    private final RectF drawRect;

    /**
     * 背景环
     */
    private final BitmapResource greyRing;
    /**
     * 环板
     */
    private final BitmapResource ringBoard;
    /**
     * 亮环
     */
    private final BitmapResource colorRing;
    /**
     * 亮按钮
     */
    private final BitmapResource greenButton;
    /**
     * 白按钮
     */
    private final BitmapResource whiteButton;
    /**
     * 内发光环
     */
    private final BitmapResource glowRing;
    /**
     * 灰按钮
     */
    private final BitmapResource greyButton;
    /**
     * 灰信号
     */
    private final BitmapResource greySignal;
    /**
     * 蓝信号
     */
    private final BitmapResource blueSignal;
    /**
     * 绿信号
     */
    private final BitmapResource greenSignal;
    /**
     * 螺丝
     */
    private final BitmapResource screw;

    /**
     * Top-left corner used by drawResource; each draw method sets these before its drawResource
     * calls, switching between ring-centred and button-centred positions.
     */
    private float offsetX;
    private float offsetY;

    private int viewWidth;
    private int viewHeight;
    private int centerX;
    private int centerY;

    /**
     * Receives every draw, touch and frame update; it changes only through setState or the
     * constructor.
     */
    private State state;

    /**
     * textPaint is configured before the IdleState is created because BaseState's constructor
     * measures the label with it. Every bitmap goes through loadDrawable so the ReleaseGroup can
     * release it on state changes.
     */
    public NetRepairView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultPaint.setAntiAlias(true);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(UIUtils.spToPixels(getContext(), 18));
        this.textPaint.setColor(Color.rgb(0, 182, 185));
        this.alphaPaint = new Paint();
        this.drawRect = new RectF();
        this.clipPath = new Path();
        this.greyRing = loadDrawable(R.drawable.repair_ring_grey);
        this.ringBoard = loadDrawable(R.drawable.repair_ring_bg_board);
        this.colorRing = loadDrawable(R.drawable.repair_ring_color);
        this.greenButton = loadDrawable(R.drawable.button_ring_green);
        this.whiteButton = loadDrawable(R.drawable.button_ring_white);
        this.glowRing = loadDrawable(R.drawable.repair_ring_glow_inside);
        this.greyButton = loadDrawable(R.drawable.button_ring_grey);
        this.greySignal = loadDrawable(R.drawable.repair_signal_grey);
        this.blueSignal = loadDrawable(R.drawable.repair_signal_blue);
        this.greenSignal = loadDrawable(R.drawable.repair_signal_green);
        this.screw = loadDrawable(R.drawable.repair_signal_screw);
        this.boardShader = TileShaderPaint.create(this.ringBoard, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        this.resourceManager.register(this.boardShader);

        this.state = new IdleState();
    }

    private ClickListener clickListener;

    public void setOnNetRepairViewClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Cancels any pending frame, calls releaseExcept with null, then releases the board shader
     * directly.
     */
    public void reset() {
        this.refreshHandler.removeMessages(0);
        this.resourceManager.releaseExcept(null);
        this.boardShader.release();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rerunning update after attachment restarts the frame loop for an animating state, since
        // onDetachedFromWindow drops pending frames.
        this.state.update();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.refreshHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    private BitmapResource loadDrawable(int id) {
        BitmapResource ret = BitmapResource.of(getContext(), id);
        this.resourceManager.register(ret);
        return ret;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        this.viewWidth = w;
        this.viewHeight = h;
        // The shift halves and rounds down: a 401-pixel width gives centerX 200.
        this.centerX = w >> 1;
        this.centerY = h >> 1;
    }

    public void switchToIdle() {
        // A pending frame message is not removed; it still fires once, runs IdleState's empty
        // update and redraws, and the loop stops there.
        if (!(this.state instanceof IdleState)) {
            setState(new IdleState());
        }
    }

    /**
     * The order is assign, release the resources outside the new state's set, then call update,
     * which may schedule the first frame.
     */
    private void setState(State value) {
        this.state = value;
        this.resourceManager.releaseExcept(value.getResourceSet());
        value.update();
    }

    private void advanceState() {
        state.update();
    }

    private boolean isInsideButton(float x, float y) {
        // Points on or outside the view edges are rejected before the circle test.
        if (x <= 0 || y <= 0 || x >= viewWidth || y >= viewHeight) {
            return false;
        }
        // The button is treated as a circle with diameter load(), centred on the view; a 150 value
        // gives radius 75, so a touch 80 pixels from the centre is outside.
        float radius = this.greenButton.load() * 0.5f;
        float dx = centerX - x, dy = centerY - y;
        return (dx * dx + dy * dy) < (radius * radius);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        state.handleTouch(event);
        // Every event is consumed, so the view keeps receiving the MOVE and UP events that follow
        // a DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.state.draw(canvas);
    }

    private void drawResource(Canvas canvas, BitmapResource resource, Paint paint) {
        // Sizes the destination to load() by getHeight() at the current offsets; a null bitmap is
        // skipped, but drawRect is still updated.
        this.drawRect.set(
                offsetX, offsetY, offsetX + resource.load(), offsetY + resource.getHeight());
        Bitmap bitmap = resource.get();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, this.drawRect, paint);
        }
    }

    private abstract class State {

        public abstract void update();

        public abstract void draw(Canvas canvas);

        public abstract void handleTouch(MotionEvent event);

        public abstract Set<Releasable> getResourceSet();
    }

    private static final class FrameHandler extends WeakHandler<NetRepairView> {

        public FrameHandler(NetRepairView owner) {
            super(owner);
        }

        /**
         * Advances first, so the redraw shows the state the update just produced, including a
         * change into the repairing state.
         */
        @Override
        protected void onMessage(NetRepairView owner, Message msg) {
            owner.advanceState();
            owner.invalidate();
        }

        public void scheduleFrame(long milliSeconds) {
            // Removing pending message 0 first keeps at most one frame message queued in this
            // handler.
            removeMessages(0);
            sendEmptyMessageDelayed(0, milliSeconds);
        }
    }

    abstract private  class BaseState extends State {

        /**
         * Label drawn centred over the white button.
         */
        private static final String startLabel = "\u5f00\u59cb\u68c0\u67e5";
        private final float labelWidth;
        private final float labelAscent;

        public BaseState() {
            this.labelWidth = textPaint.measureText(startLabel);
            this.labelAscent = -textPaint.getFontMetrics().ascent;
        }

        @Override
        public void draw(Canvas canvas) {
            // Subtraction binds tighter than the shift, so this is (viewWidth - ring width) / 2:
            // 400 and 300 give 50.
            offsetX = viewWidth - greyRing.load() >> 1;
            offsetY = viewHeight - greyRing.getHeight() >> 1;
            drawResource(canvas, getBaseDrawable(), defaultPaint);
            offsetX = viewWidth - greenButton.load() >> 1;
            offsetY = viewHeight - greenButton.getHeight() >> 1;
            // Runs with button-centred offsets, between the base ring and the white button
            // overlay, so the subclass content lies between the two.
            drawContent(canvas);
            drawResource(canvas, whiteButton, defaultPaint);
            canvas.drawText(
                    startLabel, (viewWidth - this.labelWidth) * 0.5f, (this.labelAscent + viewHeight) * 0.5f, textPaint);
        }

        /**
         * The base ring of the subclass plus the white button; subclasses may add to the returned
         * set.
         */
        @Override
        public Set<Releasable> getResourceSet() {
            Set<Releasable> ret = new CapacityHashSet<Releasable>(8);
            ret.add(getBaseDrawable());
            ret.add(NetRepairView.this.whiteButton);
            return ret;
        }

        abstract protected BitmapResource getBaseDrawable();
        abstract protected void drawContent(Canvas canvas);
    }

    private class IdleState extends BaseState {

        @Override
        protected BitmapResource getBaseDrawable() {
            return greyRing;
        }

        @Override
        protected void drawContent(Canvas canvas) {
            drawResource(canvas, NetRepairView.this.greenButton, defaultPaint);
        }

        @Override
        public void update() {
        }

        /**
         * Only a DOWN inside the button starts the pressed state; every other event is ignored.
         */
        @Override
        public void handleTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isInsideButton(event.getX(), event.getY())) {
                        setState(new PressedState());
                    }
                    break;
            }
        }

        @Override
        public Set<Releasable> getResourceSet() {
            Set<Releasable> ret = super.getResourceSet();
            ret.add(greenButton);
            return ret;
        }
    }

    private class PressedState extends BaseState {

        /**
         * 当前动画帧
         */
        private int step;
        /**
         * 放大动画的缩放
         */
        private float scale = 1.0f;
        /**
         * 放大的步长
         */
        private final float pulseStep;
        /**
         * 当前是否处于已点击状态
         */
        private boolean clicked;

        /**
         * Each step grows the scale by a third of the ratio between the ring-to-button size
         * difference and the button size: a 300 ring and a 150 button give (150 / 150) / 3 ≈
         * 0.333, so three steps reach scale 2, which matches the ring.
         */
        public PressedState() {
            this.pulseStep = (((float) NetRepairView.this.greyRing.load() - NetRepairView.this.greenButton.load()) /
                    NetRepairView.this.greenButton.load() / FRAME_COUNT);
        }

        @Override
        protected void drawContent(Canvas canvas) {
            drawPulseFrame(canvas);
        }

        /**
         * Keeps frames coming every 100 ms while pressed; the pulse itself advances in
         * drawPulseFrame on each draw.
         */
        @Override
        public void update() {
            NetRepairView.this.refreshHandler.scheduleFrame(100);
        }

        @Override
        protected BitmapResource getBaseDrawable() {
            return NetRepairView.this.colorRing;
        }

        @Override
        public void handleTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Sliding off the button cancels the press and returns to idle.
                    if (!NetRepairView.this.isInsideButton(event.getX(), event.getY())) {
                        NetRepairView.this.setState(new IdleState());
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    if (!NetRepairView.this.isInsideButton(event.getX(), event.getY())) {
                        NetRepairView.this.setState(new IdleState());
                        break;
                    }
                    // The clicked flag limits the listener to one call per pressed state; the
                    // switch to repairing waits for the pulse cycle to reach step 5.
                    if (!this.clicked) {
                        this.clicked = true;
                        if (NetRepairView.this.clickListener != null) {
                            NetRepairView.this.clickListener.onClick(NetRepairView.this);
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_CANCEL:
                    NetRepairView.this.setState(new IdleState());
                    break;
            }
        }

        /**
         * Scales about the view centre and draws the green button at the button offsets set by
         * BaseState.draw, so the ring grows from the middle.
         */
        private void drawRingAlpha(Canvas canvas, int alpha) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.scale(this.scale, this.scale,
                    NetRepairView.this.centerX, NetRepairView.this.centerY);
            NetRepairView.this.alphaPaint.setAlpha(alpha);
            drawResource(canvas, NetRepairView.this.greenButton, NetRepairView.this.alphaPaint);
            canvas.restore();
        }

        /**
         * Draws the outer ring one step larger at alpha1, then the inner ring at the previous
         * scale at alpha2, leaving the scale one step larger. From scale 1 this draws 1+s and 1,
         * ending at 1+s.
         */
        private void drawPulse(Canvas canvas, int alpha1, int alpha2) {
            this.scale += this.pulseStep;
            drawRingAlpha(canvas, alpha1);
            this.scale -= this.pulseStep;
            drawRingAlpha(canvas, alpha2);
            this.scale += this.pulseStep;
        }

        /**
         * Advances one step per draw: step 0 draws scale 1 at full alpha, steps 1–3 grow to 1+3s
         * with fading alphas, step 4 draws 1+3s at alpha 40, and step 5 draws no pulse and
         * restarts. Extra redraws therefore speed the pulse up.
         */
        private void drawPulseFrame(Canvas canvas) {
            switch (this.step) {
                case 0:
                    this.scale = 1.0f;
                    drawRingAlpha(canvas, 255);
                    this.step += 1;
                    break;
                case 1:
                    drawPulse(canvas, 153, 255);
                    this.step += 1;
                    break;
                case 2:
                    drawPulse(canvas, 160, 153);
                    this.step += 1;
                    break;
                case 3:
                    drawPulse(canvas, 40, 60);
                    this.step += 1;
                    break;
                case 4:
                    drawRingAlpha(canvas, 40);
                    this.step += 1;
                    break;
                case 5:
                    this.step = 0;
                    // Switching to repairing from inside draw still works, because setState's
                    // update schedules the next frame.
                    if (this.clicked) {
                        NetRepairView.this.setState(new RepairingState());
                    }
                    break;
            }
        }
    }

    private class RepairingState extends State {

        /**
         * angle sets the glow and screw rotation; offset is the bottom edge of the board band;
         * phase and frame drive the signal cycle.
         */
        private int angle = -45;
        private int offset = 0;
        private int phase = 0;
        private int frame = 0;

        @Override
        public void draw(Canvas canvas) {
            // Ring-centred offsets for the glows, the board and the colour ring.
            offsetX = viewWidth - greyRing.load() >> 1;
            offsetY = viewHeight - greyRing.getHeight() >> 1;
            // Up to 180° two mirrored glows are drawn; past that, the dimmed board with a bright
            // 80-pixel band ending at offset, filled by the board shader in ring coordinates.
            if (this.angle <= 180) {
                drawGlow(canvas, this.angle);
                drawGlow(canvas, -this.angle);
            } else {
                NetRepairView.this.alphaPaint.setAlpha(50);
                drawResource(canvas, ringBoard, NetRepairView.this.alphaPaint);
                NetRepairView.this.drawRect.set(0.0f, offset - RING_MARGIN, ringBoard.load(), offset);
                NetRepairView.this.clipPath.addRect(NetRepairView.this.drawRect, Path.Direction.CW);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(offsetX, offsetY);
                canvas.drawPath(NetRepairView.this.clipPath, boardShader.getPaint());
                canvas.restore();
                NetRepairView.this.clipPath.rewind();
            }
            // Order: colour ring, grey button at button offsets, the current signals, then the
            // grey signal on top of them.
            drawResource(canvas, NetRepairView.this.colorRing, defaultPaint);
            offsetX = viewWidth - greenButton.load() >> 1;
            offsetY = viewHeight - greenButton.getHeight() >> 1;
            drawResource(canvas, NetRepairView.this.greyButton, defaultPaint);
            drawSignals(canvas);
            drawResource(canvas, NetRepairView.this.greySignal, defaultPaint);
            offsetX = viewWidth - screw.load() >> 1;
            // The screw is centred horizontally, with its top 5/8 of the button height below the
            // button's top.
            offsetY += greenButton.getHeight() / 8.0f * 5.0f;
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // Turns the screw about its own centre opposite to angle; angle keeps growing during
            // the board phase, so the screw keeps turning there too.
            canvas.rotate(-this.angle, viewWidth * 0.5f, offsetY + NetRepairView.this.screw.getHeight() * 0.5f);
            drawResource(canvas, screw, defaultPaint);
            canvas.restore();
        }

        private void drawGlow(Canvas canvas, float angel) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(angel, NetRepairView.this.centerX, NetRepairView.this.centerY);
            drawResource(canvas, NetRepairView.this.glowRing, NetRepairView.this.defaultPaint);
            canvas.restore();
        }

        /**
         * angle goes 0, 45 … 180 for the glows; after that it keeps rising while offset moves 80
         * pixels per frame. With a 200-pixel board, offsets 80 and 160 draw bands, 240 exceeds the
         * height and resets to angle -45 and offset 0. The next frame is always scheduled.
         */
        @Override
        public void update() {
            this.angle += 45;
            if (this.angle > 180) {
                this.offset += RING_MARGIN;
                if (this.offset > NetRepairView.this.ringBoard.getHeight()) {
                    this.angle = -45;
                    this.offset = 0;
                }
                NetRepairView.this.refreshHandler.scheduleFrame(100);
            } else {
                NetRepairView.this.refreshHandler.scheduleFrame(100);
            }
        }

        @Override
        public void handleTouch(MotionEvent event) {
        }

        /**
         * Cycles by draw count: phase 0 shows no coloured signal, phase 1 blue, phase 2 green and
         * blue. The first phase 0 lasts four draws because frame starts at 0; after that each
         * phase lasts three, since frame is reset to 0 and then incremented.
         */
        private void drawSignals(Canvas canvas) {
            switch (phase) {
                case 0:
                    if (this.frame == FRAME_COUNT) {
                        this.frame = 0;
                        this.phase = 1;
                    }
                    this.frame += 1;
                    break;
                case 1:
                    drawResource(canvas, NetRepairView.this.blueSignal, defaultPaint);
                    if (frame == FRAME_COUNT) {
                        this.frame = 0;
                        this.phase = 2;
                    }
                    this.frame += 1;
                    break;
                case 2:
                    drawResource(canvas, NetRepairView.this.greenSignal, defaultPaint);
                    drawResource(canvas, NetRepairView.this.blueSignal, defaultPaint);
                    if (frame == FRAME_COUNT) {
                        this.frame = 0;
                        this.phase = 0;
                    }
                    this.frame += 1;
                    break;
            }
        }

        /**
         * Lists the repairing-only resources (board, shader, glow, signals, screw) that setState
         * keeps when entering this state.
         */
        @Override
        public Set<Releasable> getResourceSet() {
            Set<Releasable> ret = new CapacityHashSet<Releasable>(8);
            ret.add(NetRepairView.this.boardShader);
            ret.add(NetRepairView.this.greenSignal);
            ret.add(NetRepairView.this.blueSignal);
            ret.add(NetRepairView.this.screw);
            ret.add(NetRepairView.this.greySignal);
            ret.add(NetRepairView.this.glowRing);
            ret.add(NetRepairView.this.ringBoard);
            return ret;
        }
    }

    public interface ClickListener {

        void onClick(NetRepairView view);
    }
}
