/*
 * Floating tip shown over other apps when the wireless connection drops, offering a repair.
 * tryShow keeps at most one tip through a static instance: the constructor inflates the view,
 * starts a fade-in and adds it to the WindowManager. A click on either the repair button or the
 * close icon logs the choice, removes the view and clears the instance, so the next tryShow can
 * show again.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.ui.view.FloatWindowController;
import com.dalvolin.husubao.utils.BitMapUtils;

public class RepairTipWindow {

    private final AlphaAnimation aa;
    private static RepairTipWindow instance = null;
    private View view = null;
    private final Context context;

    /**
     * 如果没正在显示则显示，返回true; 否则返回false
     */
    public static boolean tryShow(Context context) {
        // While a tip is on screen, further calls do nothing and return false.
        if (instance != null) {
            return false;
        }
        // The instance is stored only after the constructor has added the view; if construction
        // throws, it stays null.
        instance = new RepairTipWindow(context);
        return true;
    }

    private RepairTipWindow(Context context) {
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);

        int triangleX = point.x;
        int triangleY = point.y;

        view = createView();
        TextView labelTextView = (TextView) view.findViewById(R.id.text_mess);
        labelTextView.setText("无线网络异常，网络连接已断开。建议使用网络大师尝试修复网络。");

        // Fades from transparent to opaque over 200 ms, started on the inner view group before the
        // view is attached.
        aa = new AlphaAnimation(0, 1);
        aa.setDuration(200);
        view.findViewById(R.id.viewgroup).startAnimation(aa);
        WindowManager.LayoutParams layoutParams = createLayoutParams(triangleX, triangleY);
        // A TYPE_PHONE window needs the system alert window permission; without it addView fails.
        wm.addView(view, layoutParams);
    }

    private View createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // No parent, so the root's layout params come from the WindowManager.LayoutParams given at
        // addView.
        View result = layoutInflater.inflate(R.layout.net_error_need_repair, null);

        ImageView imageView = (ImageView) result.findViewById(R.id.image_label);
        Bitmap lableBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.popwin_title);
        // The title bitmap goes through BitMapUtils.imageZoom with 0.7 on both axes before
        // display.
        Bitmap zoomBitmap = BitMapUtils.imageZoom(lableBitmap, 0.7f, 0.7f);
        imageView.setImageBitmap(zoomBitmap);

        // One listener handles both the repair button and the close icon, branching on the view
        // id.
        CloseClickListener listener = new CloseClickListener();
        result.findViewById(R.id.button_repair).setOnClickListener(listener);
        result.findViewById(R.id.image_close).setOnClickListener(listener);

        return result;
    }

    /**
     * 创建 LayoutParams
     */
    private static WindowManager.LayoutParams createLayoutParams(int triangleX, int triangleY) {
        WindowManager.LayoutParams result = new WindowManager.LayoutParams();
        result.type = WindowManager.LayoutParams.TYPE_PHONE;
        result.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal: touches outside the window reach whatever is behind
        // it, and the window takes no key input.
        result.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        result.gravity = Gravity.CENTER;
        result.width = WindowManager.LayoutParams.WRAP_CONTENT;
        result.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return result;
    }

    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Any click other than the repair button is recorded as a close.
            boolean repair = false;
            switch (view.getId()) {
                case R.id.button_repair:
                    repair = true;
                    // The repair choice asks FloatWindowController to show its repair view before
                    // the tip is removed.
                    FloatWindowController.INSTANCE.showRepair(true);
                    break;
                case R.id.image_close:
                    break;
            }
            UserActionManager.INSTANCE.recordEvent(28, 15, repair ? "修复" : "关闭");
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // View and instance are cleared only when the window service is available; otherwise
            // the tip stays and tryShow keeps returning false.
            if (wm != null) {
                wm.removeView(RepairTipWindow.this.view);
                RepairTipWindow.this.view = null;
                instance = null;
            }
        }
    }
}
