/*
 * Holds, in one singleton, the desktop speed bubble (MainFloatWindow) and the in-game delay window
 * (DelayFloatWindow), plus helpers that launch the FloatWindow activity and queue messages on a
 * handler. BaseFloatWindow fixes the show order for both: createView, measureLayout, prepareView,
 * then addView, with added recording whether the view is attached. MainFloatWindow attaches its
 * view only after the first traffic value sets homeShown, and its own handler makes the bubble
 * opaque on show and dims it two seconds later. DelayFloatWindow manages its own extra windows
 * (hide area, guide overlay, confirmation dialog and a full-screen toggle view) and switches
 * flag16 in VpnLooperThread.
 */
package com.dalvolin.husubao.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.thread.VpnLooperThread;
import com.dalvolin.husubao.ui.FloatWindow;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Observable;
import java.util.Observer;

public class FloatWindowController {

    /**
     * Created on first use of the class; every caller shares these two windows and the handler.
     */
    public static final FloatWindowController INSTANCE = new FloatWindowController();

    final MainFloatWindow mainWindow = new MainFloatWindow();
    final DelayFloatWindow delayWindow = new DelayFloatWindow();

    /**
     * While set, MainFloatWindow.shouldShow refuses to show the bubble, whatever the settings say.
     */
    public boolean repairShown;

    /**
     * requestShow, requestHide and showMessage only queue messages here, so their work runs on
     * this handler's looper thread, not on the caller's.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new FloatMessageHandler(this);

    private FloatWindowController() {
    }

    /**
     * The first call builds the singleton, so its handlers bind to the caller's looper. AppContext
     * calls it on the main thread.
     */
    public void init() {
    }

    public void onHomeChanged() {
    }

    public void showRepair(boolean fromServiceStart) {
        launchFloatWindow("repair", fromServiceStart);
    }

    /**
     * Starts FloatWindow from the application context with one boolean extra named by key.
     * NEW_TASK is required when starting an activity from outside an activity context, and
     * CLEAR_TOP drops any activities above an existing FloatWindow in that task.
     */
    private void launchFloatWindow(String key, boolean fromServiceStart) {
        Context app = AppContext.getInstance();
        Intent intent = new Intent(app, FloatWindow.class);
        intent.putExtra(key, fromServiceStart);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.startActivity(intent);
    }

    public void showOpenVpn(boolean fromServiceStart) {
        launchFloatWindow("openVpn", fromServiceStart);
    }

    public boolean isShowing() {
        return delayWindow.added || mainWindow.added;
    }

    final void onHomeShown() {
        // Shows the bubble only when shouldShow allows it for the current home state.
        if (mainWindow.shouldShow(UIUtils.isHome())) {
            mainWindow.show();
        }
    }

    final void onHomeHidden() {
        if (mainWindow.added) {
            mainWindow.hide();
        }
    }

    public void requestShow() {
        handler.sendEmptyMessage(MSG_SHOW);
    }

    public void requestHide() {
        handler.sendEmptyMessage(MSG_DISMISS);
    }

    public void showMessage(String message) {
        handler.sendMessage(handler.obtainMessage(MSG_TOAST, message));
    }

    /**
     * Queues MSG_RESET, then MSG_SHOW, on the main window's handler; both are dropped if the
     * bubble is not attached when they run.
     */
    public void refreshWindow() {
        mainWindow.postReset();
        removeRemindView();
    }

    /**
     * Posts MSG_SHOW on the main window, which makes it opaque and schedules the dim.
     */
    private void removeRemindView() {
        mainWindow.postShowMessage();
    }

    public void onWindowRefresh() {
        removeRemindView();
    }

    /**
     * Adds the delay window on first use, then displays the value; since a failed add leaves added
     * false, the next call tries again.
     */
    public void setDelay(int delay) {
        if (!delayWindow.added) {
            delayWindow.show();
        }
        delayWindow.delayView.setDealy(delay);
    }

    /**
     * Shared lifecycle for both windows: params are created on the first show and kept for later
     * shows unless a subclass clears them.
     */
    public static abstract class BaseFloatWindow {
        protected WindowManager.LayoutParams params;
        protected WindowManager windowManager;
        protected boolean added;

        public BaseFloatWindow() {
            initWindowManager(AppContext.getInstance());
        }

        public abstract void onDestroyView();

        protected abstract void createView();

        protected abstract View getView();

        protected abstract boolean isHomeApp(String packageName);

        protected abstract void prepareView();

        /**
         * Order matters: measureLayout creates or adjusts params before prepareView runs, and
         * windows added in prepareView go in before the main view. Any exception from addView is
         * swallowed and leaves added false.
         */
        public void show() {
            createView();
            measureLayout();
            prepareView();
            try {
                windowManager.addView(getView(), params);
                added = true;
            } catch (Exception e) {
            }
        }

        public void hide() {
            // Acts only when the view exists and is attached, so a second call does nothing; added
            // is cleared before removeView.
            if (getView() != null && added) {
                added = false;
                this.windowManager.removeView(getView());
            }
        }

        private void measureLayout() {
            Point point = new Point();
            this.windowManager.getDefaultDisplay().getSize(point);
            // The first show gets the default layout; later shows only re-snap x to the current
            // screen width.
            if (this.params == null) {
                this.params = new WindowManager.LayoutParams();
                applyDefaultLayout(point);
            } else {
                adjustPosition(point);
            }
        }

        private void applyDefaultLayout(Point point) {
            initParams(this.params);
            // Anchored to the right and centred vertically; -2 is WRAP_CONTENT for both sizes.
            this.params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            this.params.width = -2;
            this.params.height = -2;
        }

        public static void initParams(WindowManager.LayoutParams params) {
            // TYPE_PHONE draws over other apps; NOT_FOCUSABLE leaves key input with the app below,
            // and NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }

        public void adjustPosition(Point point) {
            // An x of 0 or exactly the screen width stays as it is; otherwise x past half the
            // width moves to width + 10 dp, else to 0. Example at width 1080: x = 700 exceeds 540
            // and becomes 1110 at density 3, while x = 300 becomes 0.
            if (params.x != 0 && params.x != point.x) {
                if (params.x > point.x >> 1) {
                    params.x = point.x + UIUtils.dipToPixels(AppContext.getInstance(), 10);
                } else {
                    params.x = 0;
                }
            }
        }

        protected void initWindowManager(Context application) {
            // Fetched once and reused for add, remove and layout updates.
            if (windowManager == null) {
                windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            }
        }

        public boolean isAdded() {
            return this.added;
        }
    }

    public final static class MainFloatWindow extends BaseFloatWindow {

        /**
         * Created once by createView and re-added on later shows.
         */
        private DesktopFloatView desktopView;
        private final MainFloatHandler handler = new MainFloatHandler(this);
        /**
         * True while remindView is attached to the window manager.
         */
        private boolean remindShown;
        private TopTaskObserver topTaskObserver = new TopTaskObserver();
        /**
         * Gate for show: until it is set, show only starts traffic monitoring. The traffic
         * observer sets it on its first value, and hide clears it.
         */
        private boolean homeShown;
        /**
         * -1 until the first top-task change records an orientation.
         */
        private int orientation = -1;
        private WindowManager.LayoutParams remindParams;
        private View remindView;

        /**
         * Runs on MSG_RESET: applies the touch handler's position, then pushes params to the
         * window manager.
         */
        private void resetDesktop() {
            desktopView.isTap();
            updateView();
        }

        /**
         * Update main float window
         */
        private void updateView() {
            windowManager.updateViewLayout(desktopView, params);
        }

        private void applyAlpha(float alpha) {
            animateIcon(alpha);
            this.params.alpha = alpha;
            updateView();
        }

        /**
         * Affects only an AnimationDrawable icon, which runs at full opacity and stops at any
         * other alpha.
         */
        private void animateIcon(float alpha) {
            Drawable drawable = desktopView.netStateIcon.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                if (alpha == 1) {
                    ((AnimationDrawable) drawable).start();
                } else {
                    ((AnimationDrawable) drawable).stop();
                }
            }
        }

        /**
         * repairShown overrides the settings; with the float window enabled, the only-desktop
         * setting limits showing to isHome. Example: enabled, only-desktop on and isHome false
         * give false.
         */
        protected boolean shouldShow(boolean isHome) {
            if (FloatWindowController.INSTANCE.repairShown) {
                return false;
            } else {
                if (!AppSettings.getInstance().isShowFloatWindow()) {
                    return false;
                } else if (!AppSettings.getInstance().isOnlyDesktopShowFloatWindow()) {
                    return true;
                } else {
                    return isHome;
                }
            }
        }

        @Override
        public void show() {
            // Adding path: registers the top-task observer, attaches the view, gives desktopView
            // the params its touch handler will be built from, and queues the opaque-then-dim
            // message.
            if (homeShown) {
                EventBus.addObserver(topTaskObserver);
                super.show();
                desktopView.setParams(params);
                postShowMessage();
            } else {
                // Monitoring path: the view stays detached until TrafficObserver sees a value,
                // sets homeShown and calls show again.
                createView();
                desktopView.refreshPosition();
            }
        }

        private void checkOrientation() {
            int nextOrientation = UIUtils.getCurrentScreenOrientation();
            // The first call only records the orientation; later calls re-lay out on a change.
            // Example: -1 to 1 only records it, and 1 to 2 then calls applyOrientation(2).
            if (nextOrientation != orientation && orientation != -1) {
                applyOrientation(nextOrientation);
            }
            orientation = nextOrientation;
        }

        /**
         * The remind view and the bubble are each updated only if attached, since updateViewLayout
         * works only on a view the window manager holds.
         */
        private void applyOrientation(int nextOrientation) {
            if (remindShown) {
                updateRemindPosition(nextOrientation);
            }
            if (added) {
                resizeToDisplay();
            }
        }

        private void resizeToDisplay() {
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            adjustPosition(point);
            windowManager.updateViewLayout(desktopView, params);
        }

        private void updateRemindPosition(int orientation) {
            setRemindY(orientation);
            windowManager.updateViewLayout(remindView, remindParams);
        }

        private void setRemindY(int orientation) {
            // Puts the remind view's bottom at halfAxis. Example at 1080x1920 with a 90 dp height
            // of 270 px: orientation 2 gives 540 - 270 = 270, and any other orientation gives 960
            // - 270 = 690.
            remindParams.y = halfAxis(orientation) - remindParams.height;
        }

        // Half of the shorter screen side for orientation 2, else half of the longer side
        private int halfAxis(int orientation) {
            DisplayMetrics metrics = AppContext.getInstance().getResources().getDisplayMetrics();
            int x;
            int y;
            if (2 == orientation) {
                x = metrics.widthPixels;
                y = metrics.heightPixels;
                if (x > y) {
                    x = y;
                }
            } else {
                x = metrics.widthPixels;
                y = metrics.heightPixels;
                if (y > x) {
                    x = y;
                }
            }
            return x / 2;
        }

        public void markHomeShown() {
            homeShown = true;
        }

        @Override
        public void hide() {
            // Tear-down runs only while attached. The observer and the traffic and mode
            // subscriptions end, homeShown is cleared so the next show starts in monitoring mode,
            // and the remind view is removed; then the base removes the bubble.
            if (added) {
                EventBus.removeObserver(topTaskObserver);
                desktopView.updateLayout();
                homeShown = false;
                removeRemindView();
            }
            super.hide();
        }

        @Override
        protected void createView() {
            if (desktopView == null) {
                AppContext app = AppContext.getInstance();
                desktopView = new DesktopFloatView(app, this);
            }
        }

        @Override
        protected View getView() {
            return desktopView;
        }

        /**
         * MSG_SHOW means full opacity now and a dim after DIM_DELAY_MILLIS.
         */
        protected void postShowMessage() {
            handler.sendEmptyMessage(MainFloatHandler.MSG_SHOW);
        }

        protected void postReset() {
            handler.sendEmptyMessage(MainFloatHandler.MSG_RESET);
        }

        @Override
        protected boolean isHomeApp(String packageName) {
            // Checks whether packageName is a known home app, then applies shouldShow to that
            // result.
            return shouldShow(UIUtils.HomePackageChecker.contains(packageName));
        }

        @Override
        public void onDestroyView() {
        }

        /**
         * Holds its window through WeakHandler; every message is ignored while the window is not
         * attached.
         */
        private static final class MainFloatHandler extends WeakHandler<MainFloatWindow> {
            private static final long DIM_DELAY_MILLIS = 2000;

            private static final int MSG_NONE = 0;
            private static final int MSG_DIM = 1;
            private static final int MSG_SHOW = 2;
            private static final int MSG_RESET = 3;

            private MainFloatHandler(MainFloatWindow hostInstance) {
                super(hostInstance);
            }

            @Override
            protected void onMessage(MainFloatWindow window, Message msg) {
                if (window.added) {
                    switch (msg.what) {
                        case MSG_SHOW: {
                            window.applyAlpha(1.0f);
                            sendEmptyMessageDelayed(MSG_DIM, DIM_DELAY_MILLIS);
                            break;
                        }
                        case MSG_DIM: {
                            // While unRemind is set, the bubble stays opaque.
                            if (!AppSettings.getInstance().isUnRemind()) {
                                window.applyAlpha(0.6f);
                            }
                            break;
                        }
                        case MSG_RESET: {
                            window.resetDesktop();
                            break;
                        }
                    }
                }
            }
        }

        private class TopTaskObserver implements Observer {

            @Override
            public void update(Observable o, Object arg) {
                if (EventBus.isBus(o)) {
                    EventBus.EventType event = (EventBus.EventType) arg;
                    if (event == EventBus.EventType.TopTaskChange) {
                        // A foreground change is the only trigger for orientation checks.
                        checkOrientation();
                    }
                }
            }
        }

        @Override
        protected void prepareView() {
            AppContext application = AppContext.getInstance();
            // With unRemind set, a remind view is added once per show. Its params are built only
            // the first time, but the view is inflated anew each time. Because
            // BaseFloatWindow.show calls this first, the remind view is attached before the
            // bubble.
            if (AppSettings.getInstance().isUnRemind()) {
                if (!remindShown) {
                    remindShown = true;
                    if (remindParams == null) {
                        remindParams = new WindowManager.LayoutParams();
                        initParams(remindParams);
                        remindParams.width = UIUtils.dipToPixels(application, 125);
                        remindParams.height = UIUtils.dipToPixels(application, 90);
                        remindParams.gravity = Gravity.TOP | Gravity.RIGHT;
                        setRemindY(UIUtils.getCurrentScreenOrientation());
                    }
                    remindView = LayoutInflater.from(application).inflate(R.layout.float_window_desktop_remind, null);
                    windowManager.addView(remindView, remindParams);
                }
            }
        }

        /**
         * Called from hide and from a touch-down on the bubble; the flag stops a second
         * removeView.
         */
        public void removeRemindView() {
            if (remindShown) {
                remindShown = false;
                windowManager.removeView(remindView);
            }
        }
    }

    /**
     * Delay window for games: shown while a game is in front. It has a hide area for
     * drag-to-collapse, a close button and a full-screen toggle view revealed by a tap, a
     * first-run guide and a confirmation dialog.
     */
    final static class DelayFloatWindow extends BaseFloatWindow {

        protected boolean dialogActive;
        DelayDialogWindow dialogWindow = new DelayDialogWindow();
        private View rootView;
        private View closeView;
        private GuideOverlay guideOverlay;
        /**
         * Set after a drag onto the hide area; isHomeApp refuses to show the window until
         * onDestroyView clears it.
         */
        private boolean hidden;
        private FloatwindowGameDelayView delayView;
        private Observer vpnStateObserver = new VpnStateObserver(this);
        private View.OnClickListener closeListener = new CloseClickListener(this);
        private View.OnTouchListener dragListener = new DragTouchListener(this);
        ToggleHandleView toggleView;
        private ToggleHandleView.Callback hideCallback = new PanelResetListener(this);
        /**
         * Built by refreshState from the params current at that time, then reused.
         */
        DelayDragHandler dragController;
        /**
         * True while flag16 has been turned on for the game in front.
         */
        boolean enabledFlag;

        private DelayFloatWindow() {
        }

        private View hideView;
        /**
         * Adds the hide-area window at 4/5 of the screen height on each call, reusing the inflated
         * view, and records its bounds in DelayViewBounds. Example: a height of 1920 gives y =
         * 1536.
         */
        private void addHideView() {
            Context context = AppContext.getInstance();
            if (hideView == null) {
                hideView = LayoutInflater.from(context).inflate(R.layout.floatwindow_delayview_hide, null);
            }
            hideView.setVisibility(View.GONE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            initParams(params);
            hideView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            int y = params.y = screenHeight * 4 / 5;
            DelayViewBounds.update(hideView, y);
            params.gravity = Gravity.TOP | Gravity.CLIP_HORIZONTAL;
            windowManager.addView(hideView, params);
        }

        /**
         * @param packageName package name
         * @return is game app
         */
        public boolean isGameApp(String packageName) {
            // A package counts as a game when the game map holds a non-null entry for it.
            return AppListController.INSTANCE.getGameMap().get(packageName) != null;
        }

        private void removeHideView() {
            if (hideView != null) {
                windowManager.removeView(hideView);
            }
        }

        /**
         * true turns flag16 on; false clears the shown delay with -1 and turns flag16 off.
         */
        final void showVpnConnect(boolean showDelay) {
            if (showDelay) {
                VpnLooperThread.enableFlag16();
            } else {
                delayView.setDealy(-1);
                VpnLooperThread.disableFlag16();
            }
        }

        @Override
        protected void createView() {
            // Built once. The root view and the close button share closeListener, drags go through
            // dragListener, and the toggle view is created here, which adds its own full-screen
            // window at once.
            if (rootView == null) {
                AppContext application = AppContext.getInstance();
                rootView = LayoutInflater.from(application).inflate(R.layout.floatwindow_delayview, null);
                closeView = rootView.findViewById(R.id.image_close);
                closeView.setOnClickListener(closeListener);
                delayView = (FloatwindowGameDelayView) rootView.findViewById(R.id.floatWindowdDelayView);
                rootView.setOnClickListener(closeListener);
                rootView.setOnTouchListener(dragListener);
                toggleView = new ToggleHandleView();
            }
        }

        /**
         * show float delay window
         */
        @Override
        public void show() {
            // The VPN-state observer and the hide area are set up before the base show; hide
            // undoes both.
            EventBus.addObserver(vpnStateObserver);
            addHideView();
            super.show();
        }

        @Override
        protected View getView() {
            return rootView;
        }

        /**
         * hide float delay window, etc. related window
         */
        @Override
        public void hide() {
            // Besides removing the view, closes the guide, hide area and dialog, resets state
            // through onDestroyView and turns flag16 off.
            EventBus.removeObserver(vpnStateObserver);
            super.hide();
            if (guideOverlay != null) {
                guideOverlay.hide();
            }
            removeHideView();
            dialogWindow.dismiss();
            onDestroyView();
            VpnLooperThread.disableFlag16();
        }

        @Override
        public void onDestroyView() {
            // Clearing params makes the next show rebuild the default right-centred layout instead
            // of re-snapping an old position.
            params = null;
            hidden = false;
            if (closeView != null) {
                // drawTipLayer needs the views from createView, so it is skipped before the first
                // show.
                drawTipLayer(false);
            }
            dialogActive = false;
            enabledFlag = false;
        }

        /**
         * A non-game app is in front while the window is not added: flag16 goes off and a
         * collapsed window may show again for the next game.
         */
        final void showDelay() {
            if (enabledFlag) {
                VpnLooperThread.disableFlag16();
            }
            onDestroyView();
        }

        /**
         * Visible shows the close button and the toggle view with hideCallback, and logs an event.
         * Hidden hides the toggle view first, which runs its callback if it was showing, and then
         * the close button.
         */
        final void drawTipLayer(boolean visible) {
            if (visible) {
                closeView.setVisibility(View.VISIBLE);
                toggleView.show(hideCallback);
                logEvent("floating_window_game_open", 1);
            } else {
                toggleView.hide();
                closeView.setVisibility(View.GONE);
            }
        }

        final void logEvent(String action, int value) {
            MobclickAgent.onEvent(AppContext.getInstance(), action);
            // Each event is also recorded under 45 with the given value: 1 from drawTipLayer and 3
            // from collapse.
            UserActionManager.INSTANCE.recordValue(45, value);
        }

        @Override
        protected boolean isHomeApp(String packageName) {
            // All four must hold: a game in front, the game float setting on, no collapse by the
            // user, and the service running.
            boolean showGame = AppSettings.getInstance().isShowFloatWindowGame();
            return isGameApp(packageName) && showGame && !this.hidden && HuDalvoLinService.isRunning();
        }

        /**
         * create cover and show cover (guide)
         */
        static final class GuideOverlay {
            private final View overlayView;
            private final ImageView guideImage;
            /**
             * Keeps the two views from being added or removed twice.
             */
            private boolean shown;
            private Context appContext;

            public GuideOverlay(View parent) {
                appContext = AppContext.getInstance();
                overlayView = new View(appContext);
                guideImage = new ImageView(appContext);
                init();
            }

            /**
             * initial view background
             */
            private void init() {
                // Near-opaque black (alpha 0xEE) behind the guide image; both views share one
                // click handler.
                overlayView.setBackgroundColor(Color.argb(0xEE, 0, 0, 0));
                guideImage.setBackgroundResource(R.drawable.suspension_window_guide);
                View.OnClickListener clickHandler = new ActionClickListener(this);
                overlayView.setOnClickListener(clickHandler);
                guideImage.setOnClickListener(clickHandler);
            }

            /**
             * Adds the full-screen dim view first, then the guide image at the right edge, offset
             * by the floatwindow_delay dimension.
             */
            public void show() {
                if (!shown) {
                    shown = true;
                    AppContext app = AppContext.getInstance();
                    WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams params = createFullScreenParams();
                    windowManager.addView(overlayView, params);
                    WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams();
                    initParams(imageParams);
                    imageParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    imageParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    imageParams.gravity = Gravity.RIGHT | Gravity.CLIP_VERTICAL;
                    imageParams.x = (int) (app.getResources().getDimension(R.dimen.floatwindow_delay));
                    windowManager.addView(guideImage, imageParams);
                }
            }

            public void hide() {
                if (shown) {
                    shown = false;
                    WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeView(overlayView);
                    windowManager.removeView(guideImage);
                }
            }
        }

        /**
         * Full-screen overlay parameters.
         */
        private static WindowManager.LayoutParams createFullScreenParams() {
            // Used by the guide overlay and the toggle view to cover the whole screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            initParams(params);
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            return params;
        }

        /**
         * show GuideOverlay if needed.
         */
        @Override
        protected void prepareView() {
            // The setting is cleared right after, so the guide shows once; because this runs in
            // prepareView, it is attached before the delay window.
            if (AppSettings.getInstance().isFloatGameNeedRemind()) {
                guideOverlay = new GuideOverlay(rootView);
                guideOverlay.show();
                AppSettings.getInstance().setFloatGameNeedRemind(false);
            }
        }

        final void refreshState() {
            // Created once and reused for later gestures.
            if (dragController == null) {
                dragController = new DelayDragHandler(params, rootView, this);
            }
        }

        /**
         * DelayDragHandler intercept Touch event of the float window.
         */
        final class DelayDragHandler extends DraggableViewController {

            private boolean moving;
            /**
             * Close-button visibility at touch-down, so a tap that has just hidden it does not
             * show it again.
             */
            private boolean wasVisible;

            protected DelayDragHandler(WindowManager.LayoutParams params, View view, FloatWindowController.BaseFloatWindow controller) {
                super(params, view, controller);
            }

            @Override
            protected void onClick() {
                // Example: on the first tap the close button is gone, so drawTipLayer(true) shows
                // it; on the next tap onTouchDown hides it and wasVisible blocks the re-show.
                if (!wasVisible) {
                    if (closeView.getVisibility() == View.GONE) {
                        drawTipLayer(true);
                    }
                }
            }

            @Override
            protected void handleTap() {
                super.handleTap();
                // Tests the handler's downRawX/downRawY against the hide-area bounds from
                // addHideView: inside collapses, outside refreshes the position, and the hide area
                // is hidden either way.
                if (DelayViewBounds.contains((int) downRawX, (int) downRawY)) {
                    collapse();
                } else {
                    refreshPosition();
                }
                hideSideView();
            }

            @Override
            protected void onTouchMove(MotionEvent event) {
                super.onTouchMove(event);
                updateLayout();
                if (!moving) {
                    // Once the gesture stops counting as a tap, the hide area appears.
                    if (!isTap()) {
                        showSideView();
                    }
                }
            }

            @Override
            protected void onTouchDown(MotionEvent event) {
                super.onTouchDown(event);
                if (guideOverlay != null) {
                    guideOverlay.hide();
                }
                wasVisible = closeView.getVisibility() == View.VISIBLE;
                if (wasVisible) {
                    closeView.setVisibility(View.GONE);
                }
            }

            private void collapse() {
                // hide calls onDestroyView, which clears hidden, so hidden must be set afterwards
                // or the collapse would not stick.
                DelayFloatWindow.this.hide();
                hidden = true;
                logEvent("floating_window_game_hide", 3);
            }

            private void hideSideView() {
                if (hideView != null) {
                    hideView.setVisibility(View.GONE);
                }
            }

            private void showSideView() {
                if (hideView != null) {
                    hideView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Confirmation dialog shown over the delay window.
         */
        final class DelayDialogWindow {
            private View dialogView;
            private WindowManager.LayoutParams dialogParams;
            private boolean attached;
            private View.OnClickListener clickListener = new ConfirmCancelClickListener(this);

            private DelayDialogWindow() {
                createView();
            }

            /**
             * hide here is the enclosing DelayFloatWindow's; confirming closes the window and
             * turns the game float setting off.
             */
            final void confirm() {
                dismiss();
                hide();
                AppSettings.getInstance().setShowFloatWindowGame(false);
            }

            /**
             * Cancelling keeps the window and hides the close button and the toggle view.
             */
            final void cancel() {
                dismiss();
                drawTipLayer(false);
            }

            private void createView() {
                AppContext context = AppContext.getInstance();
                // Sets the enclosing window's windowManager field, which the dialog then uses to
                // add and remove its view.
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (dialogView == null) {
                    dialogView = LayoutInflater.from(context).inflate(R.layout.floatwindow_delayview_dialog, null);
                    bindClick(dialogView, R.id.button_cancel, clickListener);
                    bindClick(dialogView, R.id.button_confirm, clickListener);
                    dialogParams = new WindowManager.LayoutParams();
                    initParams(dialogParams);
                    dialogParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialogParams.gravity = Gravity.CENTER;
                }
            }

            public void show() {
                if (!attached) {
                    // The toggle view is shown with hideCallback along with the dialog; attached
                    // blocks a second add.
                    toggleView.show(hideCallback);
                    attached = true;
                    windowManager.addView(dialogView, dialogParams);
                }
            }

            final void dismiss() {
                if (attached) {
                    attached = false;
                    windowManager.removeView(dialogView);
                }
            }

            private void bindClick(View view, int viewId, View.OnClickListener clickListener) {
                view.findViewById(viewId).setOnClickListener(clickListener);
            }
        }

        static final class ToggleHandleView {
            private View view;
            private ToggleHandleView.Callback callback;

            public ToggleHandleView() {
                init();
            }

            /**
             * An invisible full-screen window, GONE until show, added as soon as the object is
             * built; clicks go to SingleClickListener.
             */
            private void init() {
                AppContext app = AppContext.getInstance();
                view = new View(app);
                view.setVisibility(View.GONE);
                view.setOnClickListener(new SingleClickListener(this));
                WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams params = createFullScreenParams();
                windowManager.addView(view, params);
            }

            public void show(ToggleHandleView.Callback callback) {
                view.setVisibility(View.VISIBLE);
                this.callback = callback;
            }

            /**
             * The callback runs only on a real visible-to-GONE change, and it stays set until
             * restore.
             */
            public void hide() {
                if (view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.reset();
                    }
                }
            }

            public void restore() {
                // Drops the callback, so a later hide runs nothing.
                callback = null;
            }

            public static interface Callback {
                public void reset();
            }

        }

        /**
         * Screen bounds of the hide area, used to test whether a drag ended over it.
         */
        private final static class DelayViewBounds {
            /**
             * Static fields written by update and read by contains.
             */
            public static int left, top, right, bottom;

            public static boolean contains(int x, int y) {
                // The bounds are strict, so a point on an edge is outside. Example with left 440
                // and right 640: x = 440 is outside, and 441 is inside.
                boolean inX = x < right && x > left;
                boolean inY = y > top && y < bottom;
                return inX && inY;
            }

            public static void update(View view, int y) {
                top = y;
                bottom = top + view.getMeasuredHeight();
                AppContext app = AppContext.getInstance();
                DisplayMetrics metrics = app.getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                int viewWidth = view.getMeasuredWidth();
                // Assumes the view is centred horizontally: a screen width of 1080 and a view
                // width of 200 give left 440 and right 640.
                left = (screenWidth - viewWidth) / 2;
                right = left + viewWidth;
            }
        }

    }


    /**
     * Codes for the controller's handler; requestShow, requestHide and showMessage send the first
     * three.
     */
    private static final int MSG_SHOW = 0;
    private static final int MSG_DISMISS = 1;
    private static final int MSG_TOAST = 2;
    private static final int MSG_REMIND = 3;
    private static final int MSG_REFRESH = 4;
}
