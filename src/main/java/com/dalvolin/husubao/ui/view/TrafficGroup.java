/*
 * Draws a strip with two saved-traffic figures side by side, a divider bitmap and a jump icon,
 * plus a coloured banner that sits above the view's top edge (negative y) and comes into sight
 * when the content is scrolled down. showBanner and showBannerAnimated set the banner text and
 * colour. They then either animate the banner in, through a handler that posts one scroll step
 * every 60 ms, or jump straight to the shown position. With looping on, the shown banner waits
 * 2000 ms and then steps back out; reset cancels any queued step and snaps the content back to
 * zero.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;

/**
 * 节省流量
 */
public class TrafficGroup extends View {
    /**
     * The handler is built with no Looper argument, so it posts the scroll steps to the Looper of
     * the thread that constructs the view, and each scrollBy runs there one after another.
     */
    private final TrafficHandler handler = new TrafficHandler(this);
    private final Paint whiteTextPaint = new Paint();
    private String topLabelText = "开始为您节省流量";
    private Paint bitmapPaint;
    private int screenWidth;
    private int bandHeight;
    private Rect bottomLineRect;
    private RectF bannerRect;
    private Bitmap bottomLineBitmap;
    private Bitmap jumpBitmap;
    private int scrollStep;
    private boolean loopEnabled;
    private boolean useAltBackground;
    private boolean scrolling;
    private int scrollDelay;
    /**
     * Steps taken in the current direction; it is incremented before the check, so calls 1 to 5
     * scroll and the sixth call ends the run.
     */
    private int scrollCount;
    private final Paint bigValuePaint = new Paint();
    private final Paint smallTextPaint = new Paint();
    private final Paint labelPaint = new Paint();
    private final Paint normalBgPaint = new Paint();
    private final Paint highlightBgPaint = new Paint();

    public static final int DEFAULT_WIDTH = 300;
    public static final int DEFAULT_HEIGHT = 300;

    public static final int SCROLL_STEPS = 5;
    public static final int SCROLL_PAUSE_MS = 2000;

    public void refresh() {
        this.invalidate();
    }

    /**
     * Reads two flow totals from the shared AppListController and turns each into a value and unit
     * pair through StringUtils.FlowString. It draws them as columns centred a quarter and three
     * quarters across the screen, each pulled 15 dp toward the middle.
     */
    private void drawFlowStats(Canvas canvas) {
        int today = CalendarUtils.todayLocal();
        long beforeFee = AppListController.getInstance().getTrafficStats().getDayFlow(today);
        StringUtils.FlowString progressText = new StringUtils.FlowString(beforeFee, 2);

        int divSpace = UIUtils.dipToPixels(getContext(), 15);
        this.drawStatColumn(canvas, screenWidth / 4 + divSpace, "今日节省", progressText.value, progressText.unit);

        long afterFee = AppListController.getInstance().getTrafficToday();
        progressText = new StringUtils.FlowString(afterFee, 2);
        this.drawStatColumn(canvas, screenWidth / 4 * 3 - divSpace, "累计节省", progressText.value, progressText.unit);
    }

    private void drawStatColumn(Canvas canvas, float center, String labelText, String bigValueText, String smallValueText) {
        int gap = UIUtils.dipToPixels(getContext(), 5);

        // Centres one line of the 14 sp white font vertically in the view: smallGap is the space
        // left above and below that line, and bl is the baseline that puts it in the middle.
        float smallGap = (this.getMeasuredHeight() -
                (whiteTextPaint.getFontMetrics().bottom - whiteTextPaint.getFontMetrics().top)) / 2.0f;
        float bl = this.getMeasuredHeight() - smallGap - whiteTextPaint.getFontMetrics().bottom;

        float challengeHeight = bigValuePaint.getFontMetrics().bottom - bigValuePaint.getFontMetrics().top;
        // The label and the big value form a block of height gap plus the big font's line height,
        // centred on bl: the label baseline sits half that block above bl and the value baseline
        // one full block below the label.
        float deviceHeight = bl - ((float) gap + challengeHeight) / 2.0f;
        float tvHeight = deviceHeight + (float) gap + challengeHeight;

        float challengeWidth = smallTextPaint.measureText(smallValueText);
        float deviceWidth = bigValuePaint.measureText(bigValueText);
        canvas.drawText(labelText, center, deviceHeight, labelPaint);
        // The big value and its unit are drawn side by side around center: with CENTER alignment,
        // a value 60 px wide and a unit 20 px wide at center 100 are centred at 90 and 130,
        // spanning 60 to 120 and 120 to 140, so the pair as a whole is centred on 100.
        canvas.drawText(bigValueText, center - challengeWidth/2.0f, tvHeight, bigValuePaint);
        canvas.drawText(smallValueText, center + deviceWidth/2.0f, tvHeight, smallTextPaint);
    }

    /**
     * Moves the content back toward scrollY 0 one step at a time, hiding the banner; after the
     * fifth step it stops without posting again.
     */
    private void animateStepForward() {
        scrollCount++;
        if (scrollCount <= SCROLL_STEPS) {
            this.scrollBy(0, scrollStep);
            invalidate();
            handler.sendEmptyMessageDelayed(TrafficHandler.MSG_SCROLL_FORWARD, scrollDelay);
        } else {
            scrolling = false;
        }
    }

    /**
     * Moves the content into negative scrollY, bringing the banner down into view. Once it is
     * fully shown, it either schedules the hide run through restartScroll when looping, or stops
     * and leaves the banner visible.
     */
    private void animateStepBackward() {
        scrollCount++;
        if (scrollCount <= SCROLL_STEPS) {
            this.scrollBy(0, -scrollStep);
            invalidate();
            handler.sendEmptyMessageDelayed(TrafficHandler.MSG_SCROLL_BACK, scrollDelay);
        } else if (loopEnabled) {
            restartScroll();
        } else {
            scrolling = false;
        }
    }

    /**
     * Starts the hide run after a 2000 ms pause; scrollCount is reset here so the forward run gets
     * its own five steps.
     */
    private void restartScroll() {
        scrollCount = 0;
        handler.sendEmptyMessageDelayed(TrafficHandler.MSG_SCROLL_FORWARD, SCROLL_PAUSE_MS);
    }

    /**
     * 显示横幅
     */
    public void showBanner(String bannerText, boolean loop, boolean clickAble) {
        /**
         * 复位到初始值
         */
        this.reset();
        /**
         * 设置参数
         */
        this.setBannerState(bannerText, loop, clickAble);
        /**
         * 开始滚动
         */
        this.startScroll();
    }

    /**
     * 复位到初始值
     */
    public void reset() {
        // Both message types are removed, so no queued step can run after the snap back to 0 and
        // scroll the content away again.
        scrolling = false;
        this.scrollTo(0, 0);
        handler.removeMessages(TrafficHandler.MSG_SCROLL_BACK);
        handler.removeMessages(TrafficHandler.MSG_SCROLL_FORWARD);
        this.invalidate();
    }

    /**
     * 开始滚动
     */
    private void startScroll() {
        // Sends the first backward step at once, and each later step follows scrollDelay ms after
        // the one before. showBanner resets first, so the run starts from scrollY 0.
        scrolling = true;
        scrollCount = 0;
        handler.sendEmptyMessage(TrafficHandler.MSG_SCROLL_BACK);
    }

    /**
     * 设置横幅显示状态
     */
    private void setBannerState(String text, boolean loopEnabled, boolean altBackground) {
        // altBackground, passed in as clickAble by the public methods, picks the highlight paint
        // in drawBanner.
        topLabelText = text;
        this.loopEnabled = loopEnabled;
        useAltBackground = altBackground;
    }

    private void initView() {
        this.initPaints();
        // initPaints must run first, because bottomLineRect and scrollStep use screenWidth and
        // bandHeight, which it sets.
        bottomLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_actionbar_bottom_line);
        bottomLineRect = new Rect(0, 0, screenWidth, bottomLineBitmap.getHeight());
        jumpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.jump);
        // Integer division: a 24 dp band at density 3 is 72 px, giving a step of 14, so five steps
        // move 70 px.
        scrollStep = bandHeight / SCROLL_STEPS;
        scrollDelay = 60;
    }

    private void initPaints() {
        Resources r = getResources();
        /**
         * 标签文字
         */
        labelPaint.setColor(r.getColor(R.color.color_wsds_3));
        labelPaint.setTextSize(UIUtils.spToPixels(getContext(), 14));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        /**
         * 中间大号文字
         */
        bigValuePaint.setColor(r.getColor(R.color.color_wsds_1));
        bigValuePaint.setTextSize(UIUtils.spToPixels(getContext(), 28));
        bigValuePaint.setTextAlign(Paint.Align.CENTER);
        /**
         * 中间小号文字
         */
        smallTextPaint.setColor(r.getColor(R.color.color_wsds_1));
        smallTextPaint.setTextSize(UIUtils.spToPixels(getContext(), 14));
        smallTextPaint.setTextAlign(Paint.Align.CENTER);
        /**
         * 白色顶部文字
         */
        whiteTextPaint.setColor(Color.WHITE);
        whiteTextPaint.setTextAlign(Paint.Align.CENTER);
        whiteTextPaint.setTextSize(UIUtils.spToPixels(getContext(), 14));
        /**
         * 正常的背景颜色
         */
        normalBgPaint.setColor(r.getColor(R.color.color_wsds_2));
        highlightBgPaint.setColor(r.getColor(R.color.color_wsds_17));

        normalBgPaint.setStyle(Paint.Style.FILL);
        highlightBgPaint.setStyle(Paint.Style.FILL);

        // screenWidth comes from the display, not from the view's measured width, so all
        // horizontal positions assume the view spans the full screen width.
        screenWidth = r.getDisplayMetrics().widthPixels;
        bandHeight = UIUtils.dipToPixels(getContext(), 24);
        // The banner rectangle lies from -bandHeight to 0, just above the view's top edge, so it
        // shows only while scrollY is negative.
        bannerRect = new RectF(0, -bandHeight, screenWidth, 0.0f);
        bitmapPaint = new Paint();
    }

    /**
     * 顶部横幅部分的绘制
     */
    private void drawBanner(Canvas canvas) {
        Paint paint;
        if (useAltBackground) {
            paint = highlightBgPaint;
        } else {
            paint = normalBgPaint;
        }
        canvas.drawRect(bannerRect, paint);
        float barHeight = whiteTextPaint.getFontMetrics().bottom - whiteTextPaint.getFontMetrics().top;
        float gap = (bandHeight - barHeight) / 2.0f;
        // offset is the baseline that centres the white text in a band from 0 to bandHeight;
        // subtracting bandHeight when drawing moves it into the banner's real band above the top
        // edge.
        float offset = bandHeight - gap - whiteTextPaint.getFontMetrics().bottom;
        /**
         * 绘制顶部文字
         */
        canvas.drawText(topLabelText, screenWidth / 2, offset - bandHeight, whiteTextPaint);
    }

    /**
     * true acts only when the banner is at least partly scrolled in (scrollY not 0), and then
     * schedules the hide run after the pause; false cancels any run and hides the banner at once.
     */
    public void setAutoScroll(boolean show) {
        if (show) {
            if (this.getScrollY() != 0) {
                scrolling = true;
                this.restartScroll();
            }
        } else {
            this.reset();
        }
    }

    public TrafficGroup(Context context) {
        super(context);
        this.initView();
    }

    public TrafficGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public TrafficGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The banner is drawn first and the bitmaps last. The divider is stretched to screenWidth
        // at the content's top edge, and the icon sits 20 dp from the right edge, centred
        // vertically.
        this.drawBanner(canvas); // 绘制顶上的文本部分
        this.drawFlowStats(canvas); // 绘制两侧的文字部分
        /**
         * 绘制 分割线
         */
        canvas.drawBitmap(bottomLineBitmap, null, bottomLineRect, bitmapPaint);
        /**
         * 跳转图标
         */
        canvas.drawBitmap(jumpBitmap, (screenWidth - UIUtils.dipToPixels(getContext(), 20) - jumpBitmap.getWidth()),
                ((this.getMeasuredHeight() - jumpBitmap.getHeight()) / 2),
                bitmapPaint);
    }

    /**
     * 显示顶部滚动状态
     *
     * @param clickAble    点击
     * @param scroll       是否滚动显示
     */
    public void showBannerAnimated(String topLabelText, boolean startMarquee, boolean clickAble, boolean scroll) {
        // Without scroll, the banner is placed directly at the fully shown position, five steps
        // up, with no handler messages pending, so it stays there until another call moves it.
        if (scroll) {
            this.showBanner(topLabelText, startMarquee, clickAble);
        } else {
            this.reset();
            this.setBannerState(topLabelText, startMarquee, clickAble);
            this.scrollTo(0, -scrollStep * SCROLL_STEPS);
            invalidate();
        }
    }

    /**
     * Static nested class that holds the view in a plain field; it only routes the two message
     * codes to the step methods and ignores any other code.
     */
    private static final class TrafficHandler extends Handler {

        private static final int MSG_SCROLL_BACK = 1;
        private static final int MSG_SCROLL_FORWARD = 2;
        private TrafficGroup owner;

        public TrafficHandler(TrafficGroup owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCROLL_BACK:
                    owner.animateStepBackward();
                    break;
                case MSG_SCROLL_FORWARD:
                    owner.animateStepForward();
                    break;
            }
        }
    }
}
