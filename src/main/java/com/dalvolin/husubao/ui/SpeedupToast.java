/*
 * Shows a speed-up notice as a system toast window that animates a rocket, a frame sliding open,
 * each message fading in and out, and the same steps in reverse. Calls to show are queued, so only
 * one window is on screen at a time. The static current and pending fields form that queue, and
 * onWindowRemoved moves it forward once a window goes away. ToastView runs a fixed list of frame
 * animations through its queue. When the list is empty, the view asks its handler to remove the
 * window. The class also has the day-based check and the entry point that decide when this notice
 * is raised.
 */
package com.dalvolin.husubao.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.SingletonStub;
import com.dalvolin.husubao.data.AccelApp;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SpeedupToast {

    // 这是为实现排队所采取的措施
    // 用两个字段来保证多次调用SpeedupToast时，同一时间最多只显示一个窗口，其余的排队等候。

    private static SpeedupToast current;
    /**
     * Queue state shared by all instances. current is the toast whose window is showing, or null.
     * pending keeps later toasts in arrival order. Only showWindow sets current and only
     * onWindowRemoved clears it.
     */
    private static final Queue<SpeedupToast> pending = new LinkedList<SpeedupToast>();

    private final Context context;
    private final List<String> messages;
    private final int type;

    /**
     * 显示Toast
     * @param type 类型
     * @param messages 要显示的字符串
     */
    public static void show(int type, String... messages) {
        // The varargs array is copied into a new list, so later changes to the caller's array do
        // not affect what is drawn.
        SpeedupToast toast = new SpeedupToast(AppContext.getInstance(), type, new ArrayList<String>(Arrays.asList(messages)));
        // A toast is also queued while others are waiting with no window showing, so a new call
        // can never jump ahead of ones already in pending.
        if (current != null || !pending.isEmpty())
            pending.offer(toast);
        else
            toast.showWindow();
    }

    private SpeedupToast(Context context, int type, List<String> messages) {
        this.context = context;
        this.type = type;
        this.messages = messages;
    }

    /**
     * Marks this toast as current, sizes a window to the screen, and adds a ToastView to it. The
     * view's animations then run by themselves, and the view's handler ends the cycle through
     * onWindowRemoved.
     */
    private void showWindow() {
        assert current == null;
        current = this;
        // Only positive types are recorded as a user action. The speed-up entry point passes 2.
        if (type > 0)
            UserActionManager.INSTANCE.recordValue(5, this.type);
        WindowManager.LayoutParams param;
        UIUtils.Size size = UIUtils.getDevicesSize(context);
        int width, height;
        // Portrait screens get three quarters of the width and a third of the height, for example
        // 1080x1920 gives 810x640. Landscape gets half of each, for example 1920x1080 gives
        // 960x540.
        if (size.width < size.height) {
            width = (size.width * 3) / 4;
            height = size.height / 3;
        } else {
            width = size.width >> 1;
            height = size.height >> 1;
        }
        // The window cannot take focus or touches, so the app or screen underneath keeps all input
        // while the notice plays.
        param = new WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        View view = new ToastView(context, messages);
        // If the window manager refuses the view, onWindowRemoved clears current and starts the
        // next pending toast, so one failure does not block the queue.
        try {
            wm.addView(view, param);
        } catch (RuntimeException e) {
            onWindowRemoved();
            return;
        }
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Clears current and shows the next pending toast, if there is one. It is called after the
     * window is removed or after adding it failed, and it expects current to still be set.
     */
    private static void onWindowRemoved() {
        assert current != null;
        current = null;
        SpeedupToast toastPending = pending.poll();
        if (toastPending != null) {
            toastPending.showWindow();
        }
    }

    /**
     * Draws the whole notice by running the queued animations one after another. Each onDraw draws
     * one frame of the head animation, which schedules the next redraw itself.
     */
    private static final class ToastView extends View {

        private Queue<Animation2> animations;
        private final RectDrawer rectDrawer = new RectDrawer();
        private final DismissHandler handler;
        private final int padding;
        private final RocketFrames rocketFrames;
        private final Paint paint;
        private final Bitmap frameRing;
        private final Bitmap frameRectangle1, frameRectangle2, frameRectangle3;
        private final NinePatch ninePatch;

        public ToastView(Context context, List<String> messages) {
            super(context);
            // One dp in pixels. drawText uses multiples of it as the inner margins of the text
            // box.
            this.padding = UIUtils.dipToPixels(context, 1);
            Resources res = context.getResources();
            this.frameRing = BitmapFactory.decodeResource(res, R.drawable.toast_frame_ring);
            this.rocketFrames = new RocketFrames(
                    BitmapFactory.decodeResource(res, R.drawable.toast_rocket_fire_l),
                    BitmapFactory.decodeResource(res, R.drawable.toast_rocket_fire_m));
            this.frameRectangle1 = BitmapFactory.decodeResource(res, R.drawable.toast_frame_rectangle_1);
            this.frameRectangle2 = BitmapFactory.decodeResource(res, R.drawable.toast_frame_rectangle_2);
            this.frameRectangle3 = BitmapFactory.decodeResource(res, R.drawable.toast_frame_rectangle_3);
            // Null when the third frame bitmap has no usable nine-patch data. Drawing code then
            // falls back to stretching the plain bitmap.
            this.ninePatch = createNinePatch(this.frameRectangle3);
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.paint.setColor(0xFF31F2E4);
            this.paint.setTextSize(UIUtils.spToPixels(context, 14));
            // The order is fixed: rocket in, flame, frame opens, then fade in, hold and fade out
            // for each message, then frame closes, flame reversed, rocket out. With two messages
            // that is 12 animations.
            this.animations = new LinkedList<Animation2>();
            this.animations.offer(new RocketEnterAnimation(true));
            this.animations.offer(new FlameAnimation(false));
            this.animations.offer(new SlideFrameAnimation(true));
            for (String message : messages) {
                float textWidth = this.paint.measureText(message);
                // The ascent is negative in Android font metrics, so negating it gives the height
                // from the top of the text to its baseline.
                float textBaseLine = -this.paint.getFontMetrics().ascent;
                this.animations.offer(new TextFadeAnimation(true, message, this.paint, textWidth, textBaseLine));
                this.animations.offer(new TextHoldAnimation(message, this.paint, textWidth, textBaseLine));
                this.animations.offer(new TextFadeAnimation(false, message, this.paint, textWidth, textBaseLine));
            }
            this.animations.offer(new SlideFrameAnimation(false));
            this.animations.offer(new FlameAnimation(true));
            this.animations.offer(new RocketEnterAnimation(false));
            this.handler = new DismissHandler(this);
        }

        /**
         * Builds a NinePatch only when the bitmap holds a valid nine-patch chunk. Any exception
         * from the constructor gives null, as a missing chunk does.
         */
        private static NinePatch createNinePatch(Bitmap bitmap) {
            if (NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                try {
                    return new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Setting animations to null after the dismiss message stops any later redraw from
            // sending that message again.
            if (animations != null) {
                Animation2 animation2 = animations.peek();
                if (animation2 == null) {
                    // Clears anything already queued on the handler, so exactly one dismiss
                    // message (what 1) is pending.
                    this.handler.removeCallbacksAndMessages(null);
                    this.handler.sendEmptyMessage(1);
                    this.animations = null;
                } else {
                    // A finished animation has still drawn its last frame and asked for an
                    // immediate redraw, so the next animation starts on the following draw.
                    if (!animation2.drawFrame(canvas))
                        animations.poll();
                }
            }
        }

        /**
         * Runs on the handler's looper. Message 1 removes the toast view from the window manager,
         * then frees the queue for the next toast. Other message codes are ignored.
         */
        private static final class DismissHandler extends WeakHandler<View> {

            public DismissHandler(View view) {
                super(view);
            }

            @Override
            protected void onMessage(View view, Message msg) {
                switch (msg.what) {
                    case 1:
                        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(view);
                        onWindowRemoved();
                        break;
                }
            }
        }

        /**
         * Base class for one animation step sequence. It measures elapsed time from its first
         * drawn frame and turns the subclass's return value into the next redraw delay and a
         * finished flag.
         */
        private abstract class Animation2 {

            private Long startTime;

            public final boolean drawFrame(Canvas canvas) {
                // The clock starts at the first drawn frame, not at construction, because every
                // animation is built before the window appears.
                if (startTime == null) {
                    startTime = SystemClock.elapsedRealtime();
                }
                long elapsed = SystemClock.elapsedRealtime() - startTime;
                long delayTime = step(canvas, canvas.getWidth(), canvas.getHeight(), elapsed);
                // A negative return means finished. It is clamped to 0, so the next animation is
                // drawn at once. A non-negative value is used as the delay before the next frame.
                postInvalidateDelayed(delayTime < 0 ? 0 : delayTime);
                return delayTime >= 0;
            }

            protected abstract long step(Canvas canvas, int width, int height, long elapsed);

        }

        /**
         * Moves the ring with the rocket inside it over 300 ms. Entering, it rises from
         * half-visible at the bottom to the centre while fading in. Leaving, it rises from the
         * centre to the top while fading out.
         */
        private class RocketEnterAnimation extends Animation2 {

            private static final long DURATION = 300;

            private final boolean entering;
            private final int startAlpha, endAlpha;
            private final Rect rect;
            private final Paint paint;

            public RocketEnterAnimation(boolean entering) {
                this.rect = new Rect();
                this.paint = new Paint();
                this.entering = entering;
                // Entering starts at alpha 51, not 0, so the rocket is faintly visible from the
                // first frame.
                if (entering) {
                    startAlpha = 51;
                    endAlpha = 255;
                } else {
                    startAlpha = 255;
                    endAlpha = 0;
                }
            }

            @Override
            protected long step(Canvas canvas, int width, int height, long elapsed) {
                int startTop, endTop;
                int ringHalfHeight = frameRing.getHeight() >> 1;
                if (entering) {
                    startTop = height - ringHalfHeight;
                    endTop = (height >> 1) - ringHalfHeight;
                } else {
                    startTop = (height >> 1) - ringHalfHeight;
                    endTop = 0;
                }
                int left = (width - frameRing.getWidth()) >> 1;
                // Linear move by elapsed time. For a height of 640 and a ring 100 high, entering
                // runs from 590 to 270. At 150 ms top is 590 - 320 * 150 / 300 = 430.
                int top = startTop + (int) ((endTop - startTop) * elapsed / DURATION);
                // Both paths move upward, so clamping at endTop stops overshoot on frames drawn
                // after 300 ms.
                if (top < endTop)
                    top = endTop;
                rect.set(left, top, left + frameRing.getWidth(), top + frameRing.getHeight());
                // Entering at 150 ms gives 51 + 204 * 150 / 300 = 153. After 300 ms the value runs
                // past the end and is clamped to 0–255.
                int alpha = startAlpha + (int) ((endAlpha - startAlpha) * elapsed / DURATION);
                if (alpha > 255)
                    alpha = 255;
                else if (alpha < 0)
                    alpha = 0;
                paint.setAlpha(alpha);
                canvas.drawBitmap(frameRing, null, rect, paint);
                Bitmap bmpFrame = rocketFrames.nextFrame();
                // Centres the current rocket frame inside the ring's rectangle, so the rocket
                // moves with the ring.
                left += (rect.width() - bmpFrame.getWidth()) >> 1;
                top += (rect.height() - bmpFrame.getHeight()) >> 1;
                rect.set(left, top, left + bmpFrame.getWidth(), top + bmpFrame.getHeight());
                canvas.drawBitmap(bmpFrame, null, rect, paint);
                // Keeps redrawing with no delay until 300 ms have passed. The frame drawn after
                // that reports finished.
                return elapsed < DURATION ? 0 : -1L;
            }
        }

        /**
         * Three-frame switch, in total about 30 ms, between the ring and the second rectangle
         * frame, with the first rectangle frame between them. The rocket flame is drawn centred on
         * top.
         */
        private class FlameAnimation extends Animation2 {

            private static final long FRAME_1_MS = 10L;
            private static final long FRAME_2_MS = 20L;
            private static final long FRAME_3_MS = 30L;

            private final Paint paint;

            private final Bitmap[] frames;

            public FlameAnimation(boolean entering) {
                super();
                this.paint = new Paint();
                this.frames = new Bitmap[3];
                // With true the order is rectangle 2, rectangle 1, ring, which closes the frame
                // before the rocket leaves. With false the order runs from ring to rectangle 2,
                // after the rocket has arrived.
                if (entering) {
                    this.frames[0] = frameRectangle2;
                    this.frames[2] = frameRing;
                } else {
                    this.frames[0] = frameRing;
                    this.frames[2] = frameRectangle2;
                }
                this.frames[1] = frameRectangle1;
            }

            @Override
            protected long step(Canvas canvas, int width, int height, long elapsed) {
                int idx;
                // At or under 10 ms the first bitmap is shown, up to 20 ms the middle one, and
                // after that the last one.
                if (elapsed <= FRAME_1_MS)
                    idx = 0;
                else if (elapsed <= FRAME_2_MS)
                    idx = 1;
                else
                    idx = 2;
                rectDrawer.drawBitmapCentered(canvas, frames[idx], this.paint);
                rectDrawer.drawBitmapCentered(canvas, rocketFrames.nextFrame(), this.paint);
                // Finishes on the first frame drawn at 30 ms or later. That frame shows the last
                // bitmap.
                return elapsed >= FRAME_3_MS ? -1 : 0;
            }
        }

        /**
         * Over 250 ms widens or narrows the centred frame between the width of the second
         * rectangle bitmap and the full canvas width, while the rocket flame on top fades out or
         * in.
         */
        private class SlideFrameAnimation extends Animation2 {

            private static final long DURATION = 250L;

            private final boolean fromLeft;
            // 矩形的范围
            private final Rect frameRect;
            // 矩形的画笔
            private final Paint framePaint;

            /**
             * @param fromLeft true 边框矩形由窄变宽展开；false 边框矩形由宽变窄收起
             */
            public SlideFrameAnimation(boolean fromLeft) {
                this.frameRect = new Rect();
                this.framePaint = new Paint();
                this.fromLeft = fromLeft;
            }

            @Override
            protected long step(Canvas canvas, int width, int height, long elapsed) {
                Bitmap bmpFrame = frameRectangle2;
                // Progress is capped at DURATION. For a width of 810 and a 200-pixel bitmap, at
                // 125 ms the offset is 610 * 125 / 250 = 305.
                int offset = (int) (((long) (width - bmpFrame.getWidth()) * Math.min(elapsed, DURATION)) / DURATION);
                int currentWidth;
                if (fromLeft) {
                    currentWidth = Math.min(offset + bmpFrame.getWidth(), width);
                } else {
                    // When closing, the width falls from the full width to the bitmap width. In
                    // the example above it is 505 at 125 ms, the same as when opening, and the box
                    // stays centred through left = (810 - 505) / 2 = 152.
                    currentWidth = Math.max(0, width - offset);
                }
                int left = (width - currentWidth) >> 1;
                int top = (height - bmpFrame.getHeight()) >> 1;
                this.frameRect.set(left, top, left + currentWidth, top + bmpFrame.getHeight());
                this.framePaint.setAlpha(0xFF);
                // The nine-patch keeps the frame's edges undistorted while it is stretched.
                // Without one, the third rectangle bitmap is simply scaled to the rectangle.
                if (ninePatch != null) {
                    ninePatch.draw(canvas, this.frameRect, this.framePaint);
                } else {
                    canvas.drawBitmap(frameRectangle3, null, this.frameRect, this.framePaint);
                }
                // Opening fades the rocket out from 255 to 0. Closing fades it back in from 0 to
                // 255. The same paint is reused, so its alpha is reset to full before each frame
                // is drawn.
                int alpha2 = Math.min(255, (int) (255L * elapsed / DURATION));
                int alpha = fromLeft ? 255 - alpha2 : alpha2;
                this.framePaint.setAlpha(alpha);
                Bitmap bmpFlame = rocketFrames.nextFrame();
                rectDrawer.drawBitmapCentered(canvas, bmpFlame, this.framePaint);
                return elapsed < DURATION ? 0 : -1;
            }
        }

        /**
         * Shared drawing for one message. It draws the full-width text box centred on the canvas,
         * then draws the text centred horizontally inside a padded clip so it never spills past
         * the box.
         */
        private abstract class TextAnimation extends Animation2 {

            protected final float textBaseline;

            private final String text;
            private final Paint textPaint;
            private final Paint boundsPaint;
            private final float textWidth;
            private final Rect textBounds;

            protected TextAnimation(String text, Paint textPaint, float textWidth, float textBaseLine) {
                super();
                this.boundsPaint = new Paint();
                this.text = text;
                this.textPaint = textPaint;
                this.textWidth = textWidth;
                this.textBounds = new Rect();
                this.textBaseline = textBaseLine;
            }

            /**
             * 绘制文字框并返回其边界
             */
            protected Rect measureTextBounds(Canvas canvas, int currentWidth) {
                // Draws the box as well as returning its bounds. The returned Rect belongs to
                // rectDrawer and is overwritten on its next draw, so callers must read it before
                // drawing anything else.
                if (ninePatch == null) {
                    return rectDrawer.drawBitmapSized(canvas, frameRectangle3, currentWidth, frameRectangle3.getHeight(), boundsPaint);
                } else {
                    return rectDrawer.drawNinePatchSized(canvas, ninePatch, currentWidth, frameRectangle3.getHeight(), boundsPaint);
                }
            }

            protected void drawText(Canvas canvas, float textY, int alpha) {
                this.textBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
                // The margins are 8 dp on the left and right and 4 dp on the top and bottom, taken
                // from the one-dp padding.
                this.textBounds.inset(padding << 3, padding << 2);
                float textX = (textBounds.width() - textWidth) * 0.5f;
                // Text wider than the padded area starts at its left edge, and the clip cuts off
                // the end instead of centring it off screen.
                textX = textX < 0 ? textBounds.left : (textX + textBounds.left);
                this.textPaint.setAlpha(alpha);
                canvas.save(Canvas.CLIP_SAVE_FLAG);
                // Clipping is applied between save and restore, so it only limits this text and
                // not later drawing.
                canvas.clipRect(this.textBounds, Region.Op.REPLACE);
                canvas.drawText(text, textX, textY, this.textPaint);
                canvas.restore();
            }

        }

        /**
         * Over 200 ms slides a message's baseline up by half the box height while changing its
         * alpha. Fading in goes from the box bottom to the middle, fading out from the middle to
         * the top.
         */
        private class TextFadeAnimation extends TextAnimation {

            private static final long DURATION = 200L;

            private final boolean fadeIn;

            public TextFadeAnimation(boolean fadeIn, String text, Paint textPaint, float textWidth, float textBaseLine) {
                super(text, textPaint, textWidth, textBaseLine);
                this.fadeIn = fadeIn;
            }

            @Override
            protected long step(Canvas canvas, int width, int height, long elapsed) {
                Rect currentBounds = measureTextBounds(canvas, width);
                // Progress from 0 to 1, capped, so frames drawn after 200 ms sit at the end
                // position.
                float factor = Math.min(elapsed / (float) DURATION, 1.0f);
                float offset = currentBounds.height() * 0.5f * factor;
                // Example fading in, with the box at top 270 and 100 high and an ascent of 40. At
                // 100 ms the factor is 0.5 and the offset is 25, so the baseline is 100 - 25 + 270
                // + 20 = 365.
                if (fadeIn)
                    offset = currentBounds.height() - offset + currentBounds.top;
                else
                    offset = currentBounds.height() * 0.5F - offset + currentBounds.top;
                // Adding half the ascent lowers the baseline so the glyphs, not the baseline, are
                // centred on the computed line.
                offset += textBaseline * 0.5f;
                // Alpha goes from 0 to 255 when fading in. Fading out uses the inverse, so the
                // text ends fully transparent.
                int alpha = Math.min(255, Math.round(factor * 255));
                if (!fadeIn)
                    alpha = 255 - alpha;
                drawText(canvas, offset, alpha);
                return elapsed < DURATION ? 0 : -1L;
            }
        }

        /**
         * Keeps one message fully opaque and vertically centred for 1300 ms between its fade in
         * and fade out.
         */
        private class TextHoldAnimation extends TextAnimation {

            private static final long DURATION = 1300;

            public TextHoldAnimation(String text, Paint textPaint, float textWidth, float textBaseLine) {
                super(text, textPaint, textWidth, textBaseLine);
            }

            @Override
            protected long step(Canvas canvas, int width, int height, long elapsed) {
                measureTextBounds(canvas, width);
                // Equal to (height + ascent) / 2, which puts the text's visible height in the
                // middle of the canvas.
                float offset = (height - textBaseline) * 0.5f + textBaseline;
                drawText(canvas, offset, 255);
                // Returns the time left as the redraw delay, so the view is not redrawn again
                // until the hold ends. Once past 1300 ms the value is negative and the hold
                // finishes.
                return DURATION - elapsed;
            }

        }

        /**
         * Computes centred rectangles on the canvas and draws bitmaps or nine-patches into them.
         * It reuses one Rect for all calls.
         */
        private static final class RectDrawer {

            private final Rect bounds = new Rect();

            public void setBoundsCentered(Canvas canvas, int width, int height) {
                int left = (canvas.getWidth() - width) >> 1;
                int top = (canvas.getHeight() - height) >> 1;
                this.bounds.set(left, top, left + width, top + height);
            }

            /**
             * Draws the bitmap at its own size in the centre of the canvas.
             */
            public Rect drawBitmapCentered(Canvas canvas, Bitmap bitmap, Paint paint) {
                return drawBitmapSized(canvas, bitmap, bitmap.getWidth(), bitmap.getHeight(), paint);
            }

            public Rect drawBitmapSized(Canvas canvas, Bitmap bitmap, int width, int height, Paint paint) {
                setBoundsCentered(canvas, width, height);
                canvas.drawBitmap(bitmap, null, this.bounds, paint);
                return bounds;
            }

            public Rect drawNinePatchSized(Canvas canvas, NinePatch ninePatch, int width, int height, Paint paint) {
                setBoundsCentered(canvas, width, height);
                ninePatch.draw(canvas, this.bounds, paint);
                return this.bounds;
            }
        }

        /**
         * Switches between two rocket-flame bitmaps, at most once every 100 ms, however often it
         * is asked.
         */
        private static final class RocketFrames {

            /**
             * 第一帧画面
             */
            private final Bitmap firstFrame;
            /**
             * 第二帧画面
             */
            private final Bitmap secondFrame;
            /**
             * 当前显示的是不是第一帧画面
             */
            private boolean showFirst;
            /**
             * 最近一次的切换那时间
             */
            private long lastSwitchTime;

            public RocketFrames(Bitmap firstFrame, Bitmap secondFrame) {
                this.firstFrame = firstFrame;
                this.secondFrame = secondFrame;
            }

            /**
             * Toggles only when 100 ms have passed since the last switch. The first call, with the
             * time still 0, flips showFirst to true and returns the first frame. Several
             * animations share this object, so one flicker rhythm runs through the whole notice.
             */
            public Bitmap nextFrame() {
                long now = SystemClock.elapsedRealtime();
                if (now - this.lastSwitchTime >= 100) {
                    this.lastSwitchTime = now;
                    this.showFirst = !showFirst;
                }
                return this.showFirst ? this.firstFrame : this.secondFrame;
            }
        }
    }
    
    /**
     * Decides whether the spare-traffic prompt should be treated as new and records that decision
     * on the AccelApp. It shows nothing itself. It needs a non-empty user token, a running
     * service, a connected network, and the hotspot neither on nor turning on. Otherwise it
     * returns false and changes nothing.
     */
    public static boolean updateSpareTraffic(AccelApp accelApp, boolean force) {
        boolean promptChanged = false;
        if (!TextUtils.isEmpty(accelApp.getUserToken()) && HuDalvoLinService.isRunning()
                && NetManager.instance.isNetworkConnected() && !NetManager.instance.isWifiAPEnabledOrEnabling()) {
            // Forcing resets the stored day to 0 and always reports a change. On a later unforced
            // call that day will differ from today.
            if (force) {
                accelApp.setLastPromptDay(0);
                promptChanged = true;
            } else {
                // Without force, only the first call on each local day reports a change, because
                // it stores today and later calls that day match it.
                int today = CalendarUtils.todayLocal();
                if (today != accelApp.getLastPromptDay()) {
                    accelApp.setLastPromptDay(today);
                    promptChanged = true;
                }
            }
        }
        return promptChanged;
    }

    // 弹出加速Toast提示
    public static void showSpeedupToast(final String type) {
        // Stops SingletonStub, records the event with the given type, then queues a notice of type
        // 2 through show. Any exception is recorded as an error message and does not reach the
        // caller.
        try {
            SingletonStub.INSTANCE.stop();
            UserActionManager.INSTANCE.recordEvent(5, 2, type);
            // mask becomes 0 only when not on Wi-Fi, compression is enabled and the current
            // network is not WAP. In that case the message gets the extra traffic-saving suffix.
            long mask = 1;
            if (!NetManager.instance.isWifi() && AppSettings.getInstance().isCompressEnabled()) {
                if (!NetManager.isWapCurrent(AppContext.getInstance()))
                    mask = 0;
            }
            String toastMsg;
            if (mask == 0) {
                toastMsg = "网速大师正在为您加速" + "省流量";
            } else
                toastMsg = "网速大师正在为您加速";
            SpeedupToast.show(2, toastMsg);
        } catch (Exception e) {
            UserActionManager.INSTANCE.recordErrorMessage(12, e.getMessage());
        }
    }

}
