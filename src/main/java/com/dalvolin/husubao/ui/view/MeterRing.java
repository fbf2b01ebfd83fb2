/*
 * Draws a ring-shaped meter from attribute-supplied images: a background, an optional running
 * overlay, a pie-shaped progress wedge filled from the progress image, an optional rotating
 * spinner, a centre image and one or two centred text lines. The constructor reads the angles,
 * percent, images and text style. onMeasure then sizes the view from the background image and
 * recomputes the centred ring bounds, the progress path and the text positions that onDraw uses.
 * Each public setter calls invalidate only while no lock() is outstanding, so updates between
 * lock() and unlock() cause one redraw. While spinning, a background thread advances the rotation
 * and posts a redraw about every 100 ms.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.BitmapResource;
import com.dalvolin.husubao.resource.TileShaderPaint;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 环状进度显示控件
 */
public class MeterRing extends View {

    /**
     * 默认的开始角
     */
    public static final int DEFAULT_START_ANGLE = 135;

    /**
     * 默认的扫描角
     */
    public static final int DEFAULT_SWEEP_ANGLE = 270;

    /**
     * bitmapPaint draws the full-view background and running images; ringPaint draws the spinner
     * and the centre image.
     */
    private final Paint bitmapPaint = new Paint();
    private final Paint ringPaint = new Paint();
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Rebuilt by updateProgressPath and filled with the progress shader's paint in drawProgress.
     */
    private final Path arcPath = new Path();
    private final Rect viewBounds = new Rect();
    /**
     * Takes its size from the centre image in the constructor; onMeasure only moves it so it is
     * centred in viewBounds.
     */
    private final Rect ringBounds = new Rect();
    /**
     * Holds the progress image's size at the origin and is never offset, so the progress wedge is
     * laid out in image coordinates.
     */
    private final RectF arcBounds = new RectF();

    /**
     * Non-null exactly while spinning; isSpinning tests this reference, and setSpinning replaces
     * it with a new thread on each start.
     */
    private SpinThread spinThread;
    /**
     * 动画所在的角度
     */
    private int rotation = -1;
    private BitmapResource backgroundImage, runningImage;
    private BitmapResource progressImage;
    /**
     * Null when the progress image had no bitmap at construction; drawProgress and release check
     * for that.
     */
    private final TileShaderPaint progressShader;
    private BitmapResource spinnerImage, centerImage;
    /**
     * 进度开始角
     */
    private int startAngle = DEFAULT_START_ANGLE;
    /**
     * 进度扫描角
     */
    private int sweepAngle = DEFAULT_SWEEP_ANGLE;
    /**
     * 进度百分比: [0,100]
     */
    private int percent;
    /**
     * 标题
     */
    private String title;
    /**
     * 副标题
     */
    private String subTitle;
    /**
     * 无副标题时标题的y
     */
    private float titleTextY;
    /**
     * 副标题y (baseline)
     */
    private float subTextBaseline;
    /**
     * 有副标题时标题的y
     */
    private float subTextY;
    /**
     * 标题x
     */
    private float titleTextX;
    /**
     * 副标题x
     */
    private float subTextX;
    /**
     * 中心坐标（x与y相同）
     */
    private float centerX;
    /**
     * 是否正在运转
     */
    private boolean running;

    /**
     * Counts outstanding lock() calls; while it is above zero, invalidateIfIdle skips invalidate.
     */
    private int busyCount;

    public MeterRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by raw index into the MeterRing styleable: 0–4 images, 5–7 angles
        // and percent, 8–9 text sizes, 10–11 texts, 12 colour.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MeterRing);
        this.startAngle = normalizeAngle(typedArray.getInt(5, DEFAULT_START_ANGLE));
        this.sweepAngle = normalizeAngle(typedArray.getInt(6, DEFAULT_SWEEP_ANGLE));
        this.percent = clampPercent(typedArray.getInt(7, 0));
        this.backgroundImage = BitmapResource.fromTypedArray(context, typedArray, 0);
        this.runningImage = BitmapResource.fromTypedArray(context, typedArray, 1);
        this.progressImage = BitmapResource.fromTypedArray(context, typedArray, 2);
        // The shader and arcBounds are set up only when a progress bitmap exists. The path built
        // here uses centerX 0 because nothing is measured yet; onMeasure rebuilds it.
        if (this.progressImage.get() != null) {
            this.progressShader = TileShaderPaint.create(progressImage, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.arcBounds.set(0, 0, this.progressImage.load(), this.progressImage.getHeight());
            updateProgressPath();
        } else {
            this.progressShader = null;
        }
        this.spinnerImage = BitmapResource.fromTypedArray(context, typedArray, 4);
        this.centerImage = BitmapResource.fromTypedArray(context, typedArray, 3);
        // The value load() returns is used as the width here and elsewhere, paired with
        // getHeight().
        this.ringBounds.set(0, 0, this.centerImage.load(), this.centerImage.getHeight());
        this.title = typedArray.getString(10);
        this.subTitle = typedArray.getString(11);
        int titleTextSize = typedArray.getDimensionPixelSize(8, -1);
        int subTitleTextSize = typedArray.getDimensionPixelSize(9, -1);
        // A missing size (default -1) or a non-positive one falls back to 18sp for the title and
        // 12sp for the subtitle.
        if (titleTextSize <= 0) {
            titleTextSize = UIUtils.spToPixels(context, 18);
        }
        if (subTitleTextSize <= 0) {
            subTitleTextSize = UIUtils.spToPixels(context, 12);
        }
        setTextStyle(
                titleTextSize, subTitleTextSize,
                typedArray.getColor(12, context.getResources().getColor(R.color.color_wsds_2)));
        typedArray.recycle();
    }

    /**
     * Always releases the progress shader and the progress, running and spinner images; the centre
     * and background images are released only when withImages is true.
     */
    public void release(boolean withImages) {
        if (this.progressShader != null) {
            this.progressShader.release();
        }
        this.progressImage.release();
        this.runningImage.release();
        this.spinnerImage.release();
        if (withImages) {
            this.centerImage.release();
            this.backgroundImage.release();
        }
    }

    private void setTextStyle(int titleTextSize, int subTitleTextSize, int textColor) {
        this.titlePaint.setTextSize(titleTextSize);
        this.titlePaint.setColor(textColor);
        this.titlePaint.setStyle(Paint.Style.FILL);
        this.subTitlePaint.setTextSize(subTitleTextSize);
        this.subTitlePaint.setColor(textColor);
        this.titlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The background image's size is the minimum; resolveSize in onMeasure keeps it unless the
     * spec limits or fixes the size.
     */
    @Override
    protected int getSuggestedMinimumWidth() {
        return this.backgroundImage.load();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return this.backgroundImage.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        this.viewBounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Centres the ring: a 300-pixel-wide view and a 200-pixel-wide centre image put the ring's
        // left edge at 50.
        this.ringBounds.offsetTo(
                (viewBounds.width() - ringBounds.width()) / 2,
                (viewBounds.height() - ringBounds.height()) / 2);
        // Half the measured width, used as both x and y by updateProgressPath and by the spinner
        // rotation, so both assume a square view.
        this.centerX = viewBounds.right * 0.5f;
        // The progress path and text positions depend on the measured size, so they are rebuilt
        // after every measure.
        updateProgressPath();
        calcTextBaselines();
        calcTextX();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layers are painted back to front, so the centre image covers the middle of the spinner
        // and the text sits on top of everything.
        UIUtils.drawBitmap(canvas, backgroundImage.get(), null, viewBounds, bitmapPaint);
        if (running) {
            UIUtils.drawBitmap(canvas, runningImage.get(), null, viewBounds, bitmapPaint);
        }
        // In the layout editor the progress wedge and spinner are skipped; only the images and
        // text are drawn.
        if (!isInEditMode()) {
            if (percent > 0) {
                drawProgress(canvas);
            }
            if (isSpinning()) {
                canvas.save();
                // rotation is written by SpinThread; the spinner is turned about (centerX,
                // centerX) for this draw only, then restored.
                canvas.rotate(rotation, centerX, centerX);
                canvas.drawBitmap(spinnerImage.get(), null, ringBounds, ringPaint);
                canvas.restore();
            }
        }
        UIUtils.drawBitmap(canvas, centerImage.get(), null, ringBounds, ringPaint);
        drawTexts(canvas);
    }

    private void drawProgress(Canvas canvas) {
        if (this.progressShader != null) {
            canvas.drawPath(arcPath, this.progressShader.getPaint());
        }
    }

    private void drawTexts(Canvas canvas) {
        float y;
        // Whether a subtitle exists decides the title's y: subTextY when the subtitle is drawn,
        // otherwise the vertically centred titleTextY.
        if (!TextUtils.isEmpty(subTitle)) {
            y = this.subTextY;
            canvas.drawText(this.subTitle, subTextX, subTextBaseline, subTitlePaint);
        } else {
            y = this.titleTextY;
        }
        if (!TextUtils.isEmpty(title)) {
            canvas.drawText(title, titleTextX, y, titlePaint);
        }
    }

    /**
     * Out-of-range input is clamped first (150 becomes 100, -5 becomes 0); an unchanged value
     * skips both the path rebuild and the redraw.
     */
    public void setPercent(int value) {
        value = clampPercent(value);
        if (value != this.percent) {
            this.percent = value;
            updateProgressPath();
            this.invalidateIfIdle();
        }
    }

    /**
     * Only calcTextX is rerun: the baselines depend on font metrics and view height, not on the
     * strings.
     */
    public void setText(String title, String subTitle) {
        boolean modified = false;
        if (!StringUtils.isStringSame(title, this.title)) {
            this.title = title;
            modified = true;
        }
        if (!StringUtils.isStringSame(subTitle, this.subTitle)) {
            this.subTitle = subTitle;
            modified = true;
        }
        if (modified) {
            calcTextX();
            this.invalidateIfIdle();
        }
    }

    public void setRunning(boolean running) {
        if (running != this.running) {
            this.running = running;
            this.invalidateIfIdle();
        }
    }

    /**
     * Builds the shape that the progress shader fills: empty at 0, the whole arcBounds rectangle
     * at 100, otherwise a pie wedge. For example, percent 40 with sweepAngle 270 gives a 108°
     * wedge from startAngle 135 to 243. rewind clears the previous shape first.
     */
    private void updateProgressPath() {
        this.arcPath.rewind();
        if (this.percent <= 0) {
            return;
        }
        if (this.percent >= 100) {
            this.arcPath.addRect(this.arcBounds, Path.Direction.CW);
            return;
        }
        // Starting at the centre makes arcTo add a line from the centre to the arc start, and
        // close adds the line back, so the filled path is a slice rather than a band.
        this.arcPath.moveTo(centerX, centerX);
        float sweep = (float) percent * this.sweepAngle / (100.0f);
        this.arcPath.arcTo(this.arcBounds, this.startAngle, sweep);
        this.arcPath.close();
    }

    /**
     * Negative values become 0 and values above 360 wrap: 450 gives 90, 720 gives 0, and 360
     * itself is kept.
     */
    private static int normalizeAngle(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 360) {
            return value % 360;
        }
        return value;
    }

    private static int clampPercent(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 100) {
            return 100;
        }
        return value;
    }

    /**
     * 计算文字行的y
     */
    private void calcTextBaselines() {
        // centerY here holds the full view height (bottom minus top); the halves below come from
        // it.
        int centerY = viewBounds.bottom - viewBounds.top;
        Paint.FontMetrics subTitleMetrics = this.subTitlePaint.getFontMetrics();
        float ascent = -this.titlePaint.getFontMetrics().ascent;
        // Centres the title's ascent box: with height 200 and ascent 20, the baseline is 20 + 90 =
        // 110.
        this.titleTextY = ascent + (centerY - ascent) * 0.5f;
        this.subTextY = centerY * 0.5f;
        // With a subtitle, the title baseline sits at mid-height and the subtitle baseline one
        // subtitle line height (bottom minus top) below it.
        this.subTextBaseline = centerY * 0.5f + (subTitleMetrics.bottom - subTitleMetrics.top);
        this.titleTextY += viewBounds.top;
        this.subTextY += viewBounds.top;
        this.subTextBaseline += viewBounds.top;
    }

    /**
     * 计算文字x（居中显示）
     */
    private void calcTextX() {
        // The local centerX holds the view width; a 300-pixel width and a 100-pixel-wide text give
        // x = 100.
        int centerX = viewBounds.right - viewBounds.left;
        // Empty texts keep their old x, but drawTexts skips empty texts, so a stale value is never
        // drawn.
        if (!TextUtils.isEmpty(this.title)) {
            float width = this.titlePaint.measureText(this.title);
            this.titleTextX = (centerX - width) * 0.5f + viewBounds.left;
        }
        if (!TextUtils.isEmpty(this.subTitle)) {
            float width = this.subTitlePaint.measureText(this.subTitle);
            this.subTextX = (centerX - width) * 0.5f + viewBounds.left;
        }
    }

    /**
     * 设置是否正在转圈动画
     */
    public void setSpinning(boolean spinning) {
        // Acts only on a change: starting creates and starts a fresh thread, and stopping signals
        // the current one and drops the reference, so isSpinning turns false at once.
        if (isSpinning() != spinning) {
            if (spinning) {
                this.spinThread = new SpinThread();
                this.spinThread.start();
            } else {
                this.spinThread.stopSpinning();
                this.spinThread = null;
            }
            this.invalidateIfIdle();
        }
    }

    public void lock() {
        this.busyCount += 1;
    }

    /**
     * Extra unlock calls leave the count at 0 instead of going negative; each call requests a
     * redraw if the count is 0 afterwards.
     */
    public void unlock() {
        if (this.busyCount <= 0) {
            this.busyCount = 0;
        } else {
            this.busyCount -= 1;
        }
        this.invalidateIfIdle();
    }

    private void invalidateIfIdle() {
        if (this.busyCount <= 0) {
            invalidate();
        }
    }

    private boolean isSpinning() {
        return this.spinThread != null;
    }

    /**
     * Loops until stopped: it posts a redraw, sleeps about 100 ms, then advances rotation by 2000
     * divided by the elapsed milliseconds.
     */
    private class SpinThread extends Thread {

        private volatile boolean stopped;

        @Override
        public void run() {
            long start = SystemClock.elapsedRealtime();
            while (!this.stopped) {
                postInvalidate();
                try {
                    sleep(100);
                } catch (InterruptedException ex) {
                    // stopSpinning() interrupts the sleep
                }
                // Checked again after the sleep, so a stop during the sleep ends the loop without
                // changing rotation.
                if (this.stopped) {
                    break;
                }
                long now = SystemClock.elapsedRealtime();
                // With integer division, 100 ms adds 20° and 125 ms adds 16°. rotation starts at
                // -1, so the first step gives 19, and normalizeAngle wraps values past 360.
                int delta = (int) (now - start);
                if (delta > 0) {
                    int rotationPerSecond = 2000;
                    MeterRing.this.rotation = normalizeAngle(MeterRing.this.rotation + rotationPerSecond / delta);
                    start = now;
                }
            }
        }

        /**
         * Setting the flag before interrupt means the woken loop sees it at the next check; later
         * calls do nothing.
         */
        public void stopSpinning() {
            if (this.stopped == false) {
                this.stopped = true;
                this.interrupt();
            }
        }
    }
}
