/*
 * Every state change goes through setState, which first cancels whichever transition runnable is
 * still pending, so only the most recent request can finish. turnOn and turnOff show a turning
 * label and post turnedOn or turnedOff for TURN_MILLIS later. A direct showOn or showOff ends any
 * transition at once, and that path does not notify the completed listener.
 */
package com.dalvolin.husubao.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * 悬浮窗里的加速开关。点击交给ClickListener；turnOn/turnOff经过片刻的切换状态后才到开/关，
 * 开启完成时通知TapListener。
 */
public class FloatwindowVpnSwitchView extends TextView implements View.OnClickListener {

    public interface ClickListener {
        void onVpnSwitchClick();
    }

    public interface TapListener {
        void onVpnSwitchTap();
    }

    private static final int STATE_OFF = 0;
    private static final int STATE_TURNING = 1;
    private static final int STATE_ON = 2;
    private static final long TURN_MILLIS = 300;

    private int state;
    private int accelPercent;
    private ClickListener clickListener;
    private TapListener completedListener;

    /**
     * Posted by turnOn. It calls showOn before the listener, so the listener already sees isOn()
     * return true.
     */
    private final Runnable turnedOn = new Runnable() {
        @Override
        public void run() {
            showOn();
            if (completedListener != null) {
                completedListener.onVpnSwitchTap();
            }
        }
    };

    private final Runnable turnedOff = new Runnable() {
        @Override
        public void run() {
            showOff();
        }
    };

    public FloatwindowVpnSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        showOff();
    }

    public void setClickSwitchViewListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public void setCompletedListener(TapListener listener) {
        this.completedListener = listener;
    }

    /**
     * A tap never changes the state here; the listener has to call turnOn or turnOff itself.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onVpnSwitchClick();
        }
    }

    public boolean isOn() {
        return state == STATE_ON;
    }

    public boolean isOff() {
        return state == STATE_OFF;
    }

    /** 加速效果百分比，开启状态下显示 */
    public void setAccelPerenct(int percent) {
        // The percent is kept even while off or turning, so a later showOn uses it;
        // setAccelPerenct(35) while on redraws "已加速 35%" at once.
        this.accelPercent = percent;
        if (isOn()) {
            showOn();
        }
    }

    public void showOn() {
        setState(STATE_ON, String.format("已加速 %d%%", accelPercent));
    }

    public void showOff() {
        setState(STATE_OFF, "一键加速");
    }

    public void turnOn() {
        setState(STATE_TURNING, "正在开启");
        postDelayed(turnedOn, TURN_MILLIS);
    }

    public void turnOff() {
        setState(STATE_TURNING, "正在关闭");
        postDelayed(turnedOff, TURN_MILLIS);
    }

    private void setState(int state, String text) {
        // Cancelling both runnables makes a quick turnOn then turnOff end at off: the second
        // setState drops the pending turnedOn, so the completed listener is never called.
        removeCallbacks(turnedOn);
        removeCallbacks(turnedOff);
        this.state = state;
        // Only the on state is selected; turning looks unselected, like off.
        setSelected(state == STATE_ON);
        setText(text);
    }
}
