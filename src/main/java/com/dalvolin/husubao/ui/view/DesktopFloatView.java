/*
 * Draws the desktop speed bubble: an icon and a text line whose image and color follow the network
 * state and super mode, and whose text shows each traffic value. MainFloatWindow builds it. Its
 * refreshPosition starts traffic monitoring and mode listening, the first non-null traffic value
 * makes the owner add the window, and updateLayout ends both subscriptions. Touches go to a
 * DragTouchHandler built on the first touch: a plain tap opens the repair screen. A move past the
 * touch slop on the home screen hands the drag to FloatWindowManager, and on drop DragCallbackImpl
 * starts super mode or the VPN prompt.
 */
package com.dalvolin.husubao.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppSettings;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.SuperModeManager;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.speedmeter.TrafficMonitor;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Observable;
import java.util.Observer;

@SuppressLint("ViewConstructor")
public class DesktopFloatView extends LinearLayout implements SuperModeManager.ModeListener, Observer {

    /**
     * Minimum move, in pixels, before a drag on the home screen leaves this view for the
     * FloatWindowManager drag window.
     */
    private final int touchSlop;
    // Shows the traffic value reported by TrafficMonitor
    private final TrafficObserver trafficObserver = new TrafficObserver();
    /**
     * Created on the first touch from whatever layoutParams holds at that moment, so setParams has
     * to come first; the same handler serves every later gesture.
     */
    private DragTouchHandler touchHandler;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Raw screen point of the last touch-down, kept apart from the handler's downRawX/downRawY,
     * which onTouchMove overwrites; the slop test measures from here.
     */
    private float downRawX2;
    private float downRawY2;
    /**
     * Set on touch-down and cleared on touch-up; moves act only while it is set.
     */
    private boolean dragging;
    private FloatWindowController.MainFloatWindow controller;
    public ImageView netStateIcon;
    private final TextView speedText;

    public DesktopFloatView(Context context, FloatWindowController.MainFloatWindow controller) {
        super(context);
        this.controller = controller;
        LayoutInflater.from(context).inflate(R.layout.float_window_desktop, this);
        this.netStateIcon = (ImageView) findViewById(R.id.image_net_state);
        this.speedText = (TextView) findViewById(R.id.text_value);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the bus holds this view only while
        // it is attached.
        EventBus.addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.removeObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (EventBus.isBus(o)) {
            EventBus.EventType event = (EventBus.EventType) arg;
            if (event == EventBus.EventType.TopTaskChange) {
                // A foreground change to something other than the home screen closes a drag window
                // that is still up.
                if (FloatWindowManager.isShowing() && !UIUtils.isHome()) {
                    FloatWindowManager.hide();
                }
            } else if (event == EventBus.EventType.NetChange) {
                handleTap();
            }
        }
    }

    /**
     * Updates the icon and the text color from the network state and the super mode.
     */
    public void handleTap() {
        // Three outcomes: disconnected gives the break icon and color; connected picks the super
        // or normal set from SuperModeManager, and within that set the date icon when is3G is
        // true, else the wifi icon.
        int iconId;
        int colorId;
        if (NetManager.getInstance().isNetworkConnected()) {
            boolean isAccelerate = SuperModeManager.INSTANCE.isRunning();
            boolean is3g = NetManager.getInstance().is3G();
            if (isAccelerate) {
                iconId = is3g ? R.drawable.suspension_window_date_super : R.drawable.suspension_window_wifi_super;
                colorId = R.color.floatwindow_netspeed_textcolor_super;
            } else {
                iconId = is3g ? R.drawable.suspension_window_date_normal : R.drawable.suspension_window_wifi_normal;
                colorId = R.color.floatwindow_netspeed_textcolor_normal;
            }
        } else {
            colorId = R.color.floatwindow_netspeed_textcolor_break;
            iconId = R.drawable.suspension_window_wifi_break;
        }
        speedText.setTextColor(getResources().getColor(colorId));
        netStateIcon.setImageResource(iconId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Built here rather than in the constructor so that it gets the params that
        // MainFloatWindow passes through setParams after adding the window.
        if (touchHandler == null) {
            this.touchHandler = new DragTouchHandler(layoutParams, this, controller);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                touchHandler.onTouchUp(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchHandler.onTouchMove(event);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                touchHandler.onTouchDown(event);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture only resets the drag window, so onTouchUp and its click
                // check do not run.
                FloatWindowManager.reset();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    /**
     * Delegates to the touch handler's refreshPosition; MainFloatWindow.resetDesktop calls it
     * before pushing params, and it relies on a touch having created touchHandler.
     */
    public void isTap() {
        touchHandler.refreshPosition();
    }

    /**
     * Receives FloatWindowManager's callbacks once a drag has been handed off; both paths first
     * close the drag window and make this view visible again.
     */
    private class DragCallbackImpl implements FloatWindowManager.DragListener {
        @Override
        public void onMove(float rawX, float rawY) {
            restoreView();
            touchHandler.updatePosition(rawX);
        }

        private void restoreView() {
            FloatWindowManager.hide();
            setVisibility(VISIBLE);
        }

        @Override
        public void onDrop(float x, float y) {
            restoreView();
            // The drop point becomes the handler's down point, and refreshWindow queues a reset,
            // which applies that position, followed by the opaque-then-dim message.
            savePosition(x, y);
            // With the service running, a drop starts super mode and reports 3 if it was already
            // running, 7 if not; otherwise the VPN prompt activity opens.
            if (HuDalvoLinService.isRunning()) {
                SuperModeManager.UltraModeEvent event = SuperModeManager.UltraModeEvent.newStartEvent();
                if (SuperModeManager.INSTANCE.isRunning()) {
                    event.report(getContext(), 3);
                } else {
                    event.report(getContext(), 7);
                }
                SuperModeManager.INSTANCE.start();
            } else {
                FloatWindowController.INSTANCE.showOpenVpn(true);
            }
        }

        private void savePosition(float x, float y) {
            touchHandler.downRawX = x;
            touchHandler.downRawY = y;
            FloatWindowController.INSTANCE.refreshWindow();
        }
    }

    /**
     * Inside this class, isTap and refreshPosition resolve to the inherited
     * DraggableViewController methods, not to the view's methods of the same names.
     */
    private final class DragTouchHandler extends DraggableViewController {

        protected DragTouchHandler(WindowManager.LayoutParams params, View view, FloatWindowController.BaseFloatWindow controller) {
            super(params, view, controller);
        }

        @Override
        protected void onClick() {
            MobclickAgent.onEvent(AppContext.getInstance(), "floating_window_open");
            UserActionManager.INSTANCE.recordValue(34, 0);
            FloatWindowController.INSTANCE.showRepair(false);
        }

        protected void onTouchUp(MotionEvent event) {
            dragging = false;
            // A tap opens repair only when no drag window is up and unRemind is off; otherwise the
            // handler's position is refreshed. moveTo gets the release point in both cases.
            if (!FloatWindowManager.isShowing() && isTap() && !AppSettings.getInstance().isUnRemind()) {
                onClick();
            } else {
                refreshPosition();
            }
            FloatWindowManager.moveTo(event.getRawX(), event.getRawY());
        }

        @Override
        protected void onTouchMove(MotionEvent event) {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            super.onTouchMove(event);
            // Overwrites the inherited downRawY with the current Y after the base class has
            // handled the move.
            downRawY = rawY;
            if (dragging) {
                if (FloatWindowManager.isShowing()) {
                    FloatWindowManager.dragTo(rawX, rawY);
                } else {
                    if (UIUtils.isHome()) {
                        // Offsets are truncated to int and measured from the touch-down point, and
                        // reaching touchSlop on either axis starts the hand-off. Example with slop
                        // 16 and down at (100,200): a move to (110,217) gives offsets 10 and 17,
                        // and 17 >= 16 triggers it.
                        int offsetX = (int) (rawX - downRawX2);
                        int offsetY = (int) (rawY - downRawY2);
                        if (offsetX >= touchSlop || offsetX <= -touchSlop || offsetY >= touchSlop || offsetY <= -touchSlop) {
                            FloatWindowManager.show(new DragCallbackImpl(), getContext(), rawX, rawY);
                            // INVISIBLE rather than GONE keeps the window's size while the drag
                            // window stands in for it.
                            setVisibility(INVISIBLE);
                        }
                    }
                }
            }
        }

        @Override
        protected void onTouchDown(MotionEvent event) {
            // Touching the bubble clears unRemind and removes the remind view; with unRemind off,
            // later MSG_DIM messages dim the window again.
            if (AppSettings.getInstance().isUnRemind()) {
                AppSettings.getInstance().setUnRemind(false);
            }
            DesktopFloatView.this.controller.removeRemindView();
            super.onTouchDown(event);
            // Queues the main window's MSG_SHOW, so the bubble is fully opaque while touched and
            // dims again after the handler's delay.
            FloatWindowController.INSTANCE.onWindowRefresh();
            dragging = true;
            downRawX2 = event.getRawX();
            downRawY2 = event.getRawY();
        }
    }

    private final class TrafficObserver implements Observer {
        private Object lastValue;

        @Override
        public void update(Observable o, Object arg) {
            if (arg != null) {
                // If the window is not yet attached, the first non-null value sets homeShown and
                // calls show, which then takes the adding path.
                if (!controller.added) {
                    controller.markHomeShown();
                    controller.show();
                }
                // The comparison is by reference, so an equal number in a new object is formatted
                // again; parsing arg.toString() as a long throws NumberFormatException for
                // non-numeric text.
                if (lastValue != arg) {
                    lastValue = arg;
                    String text = StringUtils.formatConsumeTraffic(Long.valueOf(arg.toString()));
                    speedText.setText(text);
                }
            }
        }
    }

    @Override
    public void onModeChanged(SuperModeManager.ModeEvent e) {
        if (e == SuperModeManager.ModeEvent.Start || e == SuperModeManager.ModeEvent.Stop) {
            handleTap();
        }
    }

    /**
     * The monitoring phase that MainFloatWindow.show starts while homeShown is unset;
     * trafficObserver then decides when the window gets added.
     */
    public void refreshPosition() {
        TrafficMonitor.startMonitoring(trafficObserver);
        SuperModeManager.INSTANCE.addListener(this);
        handleTap();
    }

    /**
     * Reverses refreshPosition; MainFloatWindow.hide calls it while the window is attached.
     */
    public void updateLayout() {
        TrafficMonitor.stopMonitoring();
        SuperModeManager.INSTANCE.removeListener(this);
    }
}
