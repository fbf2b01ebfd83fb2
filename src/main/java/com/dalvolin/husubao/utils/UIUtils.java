/*
 * Static helpers that the app's screens call for dialogs, toasts, activity navigation, unit
 * conversion, screen queries and a few drawing calculations. Most methods stand alone and take a
 * Context or Activity from the caller; those given none use the application instance from
 * AppContext. Several dialogs send button results to UserActionManager or MobclickAgent event
 * logging, and the traffic report and feedback dialogs also start other screens. Two nested
 * classes keep static state: DesktopIKnowDialog tracks open overlay windows per id, and
 * HomePackageChecker caches launcher package names after its first query.
 */
package com.dalvolin.husubao.utils;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.manager.AppExiter;
import com.dalvolin.husubao.repair.NetworkRepair;
import com.dalvolin.husubao.ui.Feedback;
import com.dalvolin.husubao.ui.Setting;
import com.dalvolin.husubao.ui.TrafficReport;
import com.dalvolin.husubao.ui.switches.ConfirmDialogListener;
import com.dalvolin.husubao.ui.switches.SwitchClickListener;
import com.dalvolin.husubao.ui.view.ConfirmDialog;
import com.dalvolin.husubao.ui.view.Switch;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * UI公共代码
 *
 */
@SuppressLint("SimpleDateFormat")
public class UIUtils {

    /**
     * Builds a single-button error dialog with a fixed title. show() is wrapped so that an
     * exception while showing is printed rather than passed to the caller.
     */
    public static void errorAlertDialog(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("出现错误了");
        builder.setMessage(message);

        builder.setPositiveButton(R.string.confirm,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts with the current display metrics and truncates toward zero: 14 sp at a scale of 2.0
     * gives 28, while 3 sp at 1.5 gives 4.5 and returns 4.
     */
    public static int spToPixels(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Same truncating conversion for density-independent pixels; for example 20 dp at density 3.0
     * gives 60 pixels.
     */
    public static int dipToPixels(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Short-duration overload of the method below.
     */
    public static void showToast(final int isStatistics, final CharSequence str) {
        showToast(isStatistics, str, Toast.LENGTH_SHORT);
    }

    /**
     * A positive isStatistics is recorded as a value under category 5 before the toast is built;
     * zero or negative skips recording. The third argument is handed to Toast as the duration. Any
     * exception, including one from recording, is caught and its message logged as error 13, and
     * the toast is then not shown.
     */
    public static void showToast(final int isStatistics, final CharSequence str, final int statistics) {
        try {
            if (isStatistics > 0) {
                UserActionManager.INSTANCE.recordValue(5, isStatistics);
            }
            // The application context is used, so the toast does not depend on any activity being
            // alive.
            Toast mToast = Toast.makeText(AppContext.getInstance(), str, statistics);
            if (mToast != null) {
                mToast.show();
            }
        } catch (Exception e) {
        	UserActionManager.INSTANCE.recordErrorMessage(13, e.getMessage());
        }
    }

    public static void turnActivity(Context ac, Class<?> cla) {
        ac.startActivity(new Intent(ac, cla));
    }

    /**
     * Slides in with the push_left_in / push_left_out animation pair.
     */
    public static void turnActivityWithDefaultAnimation(Activity ac, Class<?> cla) {
        turnActivity(ac, cla, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void turnActivity(Activity ac, Class<?> cla, int anim_enter, int anim_exit) {
        turnActivity(ac, cla);
        // The transition override has to follow startActivity directly to apply to that launch.
        ac.overridePendingTransition(anim_enter, anim_exit);
    }

    /**
     * 判断时间 是否大于一天
     */
    public static boolean judgeTime(long olde, long news) {
        // True when the first timestamp is at least 86,400,000 ms after the second; for example
        // olde = 90,000,000 and news = 3,000,000 differ by 87,000,000, so true. A negative
        // difference is always false.
        return (olde - news >= 24 * 60 * 60 * 1000) ? true : false;
    }

    /**
     * Like errorAlertDialog, but the title is set only when non-empty, so a null or empty title
     * leaves the dialog untitled.
     */
    public static void alertDialog(String message, String title, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setPositiveButton(R.string.confirm,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Width and height in pixels as the current resources report them.
     */
    public static Size getDevicesSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Shows the monthly traffic report prompt; every button press is logged as event 28/3 with the
     * pressed button's label.
     */
    public static void showTrafficReportDialog(String message, final InformationData data, final Activity activity) {
        ConfirmDialog dialog = new ConfirmDialog(activity, R.style.AppDialogTheme);
        dialog.setMessage(message, "流量月报");
        dialog.setButtonTexts("去看看", "稍后再说");
        dialog.setListener(new ConfirmDialog.OnDialogClickListener() {
                               @Override
                               public void onClick(ConfirmDialog dialog, boolean isPositive) {
                                   UserActionManager.INSTANCE.recordEvent(28, 3, isPositive ? "去看看" : "稍后再说");
                                   if (isPositive) {
                                       Intent intent = new Intent(activity, TrafficReport.class);
                                       // The UUID travels as two long extras, its most and least
                                       // significant bits.
                                       intent.putExtra("uuid_m", data.uuid.getMostSignificantBits());
                                       intent.putExtra("uuid_l", data.uuid.getLeastSignificantBits());
                                       activity.startActivity(intent);
                                       // The entry's info is updated with true only after the
                                       // report screen has been launched, so choosing later leaves
                                       // it unchanged.
                                       InfoManager.INSTANCE.updateInfo(data.uuid, true);
                                   }
                               }
                           }
        );
        dialog.show();
    }

    /**
     * Hands the parsed URL to whatever activity handles ACTION_VIEW for it.
     */
    public static void openUrl(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * Shows a message with a single confirm button in a window added straight to the
     * WindowManager, so it can appear outside any activity; it stays until that button is tapped.
     */
    public static class DesktopIKnowDialog {

        public static enum Id {
            Empty,
            Wap,
            WifiHotPoint,
        }

        /**
         * Open dialogs keyed by Id ordinal. Empty is never stored, so Empty dialogs can stack,
         * while every other Id allows one at a time.
         */
        final static SparseArray<DesktopIKnowDialog> exists = new SparseArray<DesktopIKnowDialog>();

        final View mainView;
        final WindowManager windowManager;
        final Id id;

        /**
         * Removes the window and frees the slot for its Id so that Id can be shown again.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowManager.removeView(mainView);
                if (id != Id.Empty) {
                    exists.delete(id.ordinal());
                }
            }
        };

        /**
         * Returns without effect when a dialog for the same non-Empty Id is already open. The
         * constructor adds the window, so the instance is registered only after that succeeds; if
         * adding throws, nothing is stored.
         */
        public static void show(Context context, String message, Id id) {
            if (id != Id.Empty) {
                DesktopIKnowDialog value = exists.get(id.ordinal());
                if (value != null) {
                    return;
                }
                value = new DesktopIKnowDialog(context, message, id);
                exists.append(id.ordinal(), value);
            } else {
                // An Empty instance stays reachable only through its window's click listener.
                new DesktopIKnowDialog(context, message, id);
            }
        }

        private DesktopIKnowDialog(Context context, String message, Id id) {
            this.id = id;

            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Size size = UIUtils.getDevicesSize(context);
            this.mainView = LayoutInflater.from(context).inflate(R.layout.dialog, null);
            // The type and flags given here are reassigned on the following lines, and those later
            // assignments are the ones the window is added with.
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    5,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // TYPE_PHONE places the window above ordinary application windows.
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            layoutParams.format = PixelFormat.RGBA_8888;
            // NOT_TOUCH_MODAL lets touches outside the window reach whatever lies beneath, and
            // NOT_FOCUSABLE keeps key input with the foreground app.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.gravity = Gravity.CENTER;
            // Leaves a 20 dp margin in total: on a 1080-pixel-wide screen at density 3.0 the
            // window is 1080 - 60 = 1020 pixels wide, centred by the gravity above.
            layoutParams.width = size.width - UIUtils.dipToPixels(context, 20);
            mainView.setLayoutParams(layoutParams);
            ((TextView) mainView.findViewById(R.id.text_mess)).setText(message);
            // Only the confirm button is kept; it is relabelled and given the full-button
            // background.
            mainView.findViewById(R.id.button_cancel).setVisibility(View.GONE);
            TextView button = (TextView) mainView.findViewById(R.id.button_confirm);
            button.setOnClickListener(onClickListener);
            button.setText(R.string.iknow);
            button.setBackgroundResource(R.drawable.selector_dialog_btn_full);

            windowManager.addView(mainView, layoutParams);
        }
    }

    /**
     * Replaces the primary clip with plain text labelled "content".
     */
    public static void copyMess(Activity activity, String mess) {
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("content", mess));
    }

    /**
     * Changes visibility only when it would differ. INVISIBLE counts as not visible: visible =
     * true makes it VISIBLE, but visible = false leaves it INVISIBLE rather than GONE.
     */
    public static void setViewVisibility(View view, boolean visible) {
        if (view.getVisibility() == View.VISIBLE) {
            if (!visible) {
                view.setVisibility(View.GONE);
            }
        } else {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Confirm dialog for closing the VPN service; setTitle receives the literal key
     * "set_vpn_close", and the result goes to a SwitchClickListener built with no switch.
     */
    public static void showVpnCloseDialog(Activity mActivity) {
        ConfirmDialog dialog = new ConfirmDialog(mActivity, R.style.AppDialogTheme);
        dialog.setMessageRes(R.string.setting_service_close_mess, R.string.dialog_title);
        dialog.setButtons(R.string.setting_dialog_confirm_mess, R.string.setting_dialog_cancel_mess);
        dialog.setTitle("set_vpn_close");
        dialog.setListener(new SwitchClickListener());
        dialog.show();
    }

    /**
     * Same pattern for a given switch: the caller's title key and Switch go to the dialog and its
     * listener, and onDismissListener lets the caller react however the dialog closes.
     */
    public static void showSwitchCloseDliaog(int message, Context context, DialogInterface.OnDismissListener onDismissListener, final String title, Switch i) {
        ConfirmDialog dialog = new ConfirmDialog(context, R.style.AppDialogTheme);
        dialog.setMessageRes(message, R.string.dialog_title);
        dialog.setButtons(R.string.setting_dialog_confirm_mess, R.string.setting_dialog_cancel_mess);
        dialog.setTitle(title);
        dialog.setListener(new SwitchClickListener(i));
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }

    /**
     * Logs value 28/9 on each call, then shows the stay-notice closing layout, whose confirm
     * button only dismisses it.
     */
    public static void showStayNoticeCloseDialog(Setting setting) {
        UserActionManager.INSTANCE.recordValue(28, 9);
        final Dialog dialog = new Dialog(setting, R.style.AppDialogTheme);
        dialog.setContentView(R.layout.staynoticebar_close_dialog);
        dialog.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns null for a null activity; otherwise builds the dialog without showing it, leaving
     * show() to the caller. It has only the positive button (-1 for the negative) and ignores
     * touches outside.
     */
    public static ConfirmDialog showHasUnreadFeedbackDialog(final Activity activity) {
        if (activity == null) {
            return null;
        }
        final ConfirmDialog dialog = new ConfirmDialog(activity, R.style.AppDialogTheme);
        dialog.setMessageRes(R.string.hasunread_feedback_mess, R.string.dialog_title);
        dialog.setButtons(R.string.read_rapid, -1);
        dialog.setCanceledOnTouchOutside(false);
        // dismissed records that a button was handled, so the cancel listener can tell a button
        // press from a back press.
        dialog.dismissed = false;
        dialog.setListener(
                new ConfirmDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(final ConfirmDialog dialog, boolean isPositive) {
                        dialog.dismissed = true;
                        if (isPositive) {
                            turnActivity(activity, Feedback.class);
                            UserActionManager.INSTANCE.recordEvent(28, 11, "查看");
                        }
                    }
                }
        );
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Logs 返回 only when no button press has set the flag since the last reset, then
                // clears it so the same dialog can be shown again.
                if (!dialog.dismissed) {
                    UserActionManager.INSTANCE.recordEvent(28, 11, "返回");
                }
                dialog.dismissed = false;
            }
        });
        return dialog;
    }

    /**
     * Mutable width and height pair; equals compares both fields, so Size(720, 1280) equals
     * another Size(720, 1280) but not Size(1280, 720).
     */
    public static class Size {

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width;
        public int height;

        @Override
        public String toString() {
            return String.format("[Size=(%d,%d)]", width, height);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (this == o) return true;
            if (o instanceof Size) {
                Size r = (Size) o;
                return width == r.width && height == r.height;
            }
            return false;
        }
    }

    /**
     * Asks for the single top running task and checks whether its top activity belongs to a
     * launcher package; false when no task is returned.
     */
    public static boolean isHome() {
        ActivityManager mActivityManager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        if (rti != null && !rti.isEmpty()) {
            ActivityManager.RunningTaskInfo ti = rti.get(0);
            if (ti != null) {
                return HomePackageChecker.contains(ti.topActivity.getPackageName());
            }
        }
        return false;
    }

    /**
     * On first call collects the package of every activity that resolves MAIN with the HOME
     * category, then reuses that list, so a launcher installed later is not seen while the static
     * list lives.
     */
    public static class HomePackageChecker {

        private static List<String> names = null;

        public static boolean contains(String packageName) {
            if (names == null) {
                names = new ArrayList<String>();
                final PackageManager packageManager = AppContext.getInstance().getPackageManager();
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");

                List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo i : resolveInfo) {
                    names.add(i.activityInfo.packageName);
                }
            }
            return names.contains(packageName);
        }
    }

    /**
     * One ConfirmDialogListener handles both button clicks and cancel, acting on the given
     * NetworkRepair; the dialog title is empty.
     */
    public static void showNetRepairDialog(Activity context, NetworkRepair networkRepair, CharSequence message, CharSequence positiveText, CharSequence negativeText) {
        ConfirmDialog dialog = new ConfirmDialog(context, R.style.AppDialogTheme);
        dialog.setMessage(message, "");
        dialog.setButtonTexts(positiveText, negativeText);
        ConfirmDialogListener listener = new ConfirmDialogListener(networkRepair);
        dialog.setListener(listener);
        dialog.setOnCancelListener(listener);
        dialog.show();
    }

    /**
     * Returns the Configuration orientation constant of the application resources.
     */
    public static int getCurrentScreenOrientation() {
        final Configuration cfg = AppContext.getInstance().getResources().getConfiguration();
        return cfg.orientation;
    }

    /**
     * Decides from pixel dimensions instead of the configuration; a square display counts as not
     * portrait.
     */
    public static boolean isScreenPortrait() {
        final Resources resources = AppContext.getInstance().getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        return dm.heightPixels > dm.widthPixels;
    }

    /**
     * The single button, labelled OK, is set as the negative button and only dismisses the dialog.
     */
    public static void showAlertDialog(Context context, CharSequence title, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The platform's default application icon, loaded through the application resources.
     */
    public static Drawable loadDefaultIcon() {
        final Resources res = AppContext.getInstance().getResources();
        return res.getDrawable(android.R.drawable.sym_def_app_icon);
    }

    /**
     * Returns the bitmap only when the attribute resolves to a BitmapDrawable; a missing attribute
     * or any other drawable type gives null.
     */
    public static Bitmap loadBitmapFromTypedArray(TypedArray typedArray, int key) {
        Drawable d = typedArray.getDrawable(key);
        if (d != null && d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            return bd.getBitmap();
        }
        return null;
    }

    /**
     * Centres a one-line string in rect and returns its box, whose top is the baseline y for
     * Canvas.drawText; height counts the ascent only. Example: rect (0,0,100,40), text width 60,
     * ascent -12: x = 20, y = (40 - 12) / 2 + 12 = 26, result (20,26,80,38). A null or empty
     * string gives an empty box at the centre, here (50,20).
     */
    public static RectF calcTextPositionForCenter(Rect rect, String s, Paint paint) {
        final float rectW = rect.right - rect.left;
        final float rectH = rect.bottom - rect.top;
        float strW;
        float strH;
        if (s == null || s.length() == 0) {
            strH = strW = 0;
        } else {
            strW = paint.measureText(s);
            strH = -paint.getFontMetrics().ascent;
        }
        float x = rect.left + (rectW - strW) * 0.5F;
        float y = rect.top + (rectH - strH) * 0.5F + strH;
        return new RectF(x, y, x + strW, y + strH);
    }

    /**
     * Reports whether anything was drawn; a null bitmap is skipped and gives false.
     */
    public static boolean drawBitmap(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, src, dst, paint);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the dialog class from ui.dialog, not the ConfirmDialog used above. The positive button
     * 放弃 keeps the app running and only dismisses; the negative 退出 exits the app and then logs the
     * exit event.
     */
    public static void showExitConfirmDialog(final Context context) {
        final com.dalvolin.husubao.ui.dialog.ConfirmDialog dialog = new com.dalvolin.husubao.ui.dialog.ConfirmDialog(context, R.style.AppDialogTheme);
        dialog.setMessage(R.string.exit_mess);
        dialog.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(AppContext.getInstance(), "click_setting_exit", "cancel");
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppExiter.exitApp();
                MobclickAgent.onEvent(AppContext.getInstance(), "click_setting_exit", "exit");
            }
        });
        dialog.setConfirmHighlight(false);
        dialog.show();
    }

    public static void installApp(Context context, String apkPath) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri contentUri = Uri.parse("file://" + apkPath);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same ACTION_VIEW launch as openUrl.
     */
    public static void turnBrowser(Activity activity, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * A null action bar is ignored. When ActionBarUtil reports a smart bar, the stock logo and
     * title are shown; otherwise the default home and title are hidden and a custom header filling
     * the bar shows the title and passes leftListener to its back button.
     */
    public static void setDisplayHomeArrow(ActionBar actionBar, String title, View.OnClickListener leftListener) {
        if (actionBar == null) {
            return;
        }
        if (ActionBarUtil.hasSmartBar()) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.icon);
            actionBar.setTitle(title);
        } else {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) AppContext.getInstance().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            View actionbarHeaderView = inflator.inflate(R.layout.actionbar_main_view, null);
            TextView textV = (TextView) actionbarHeaderView.findViewById(R.id.actionbar_title);
            textV.setText(title);

            actionBar.setCustomView(actionbarHeaderView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionbarHeaderView.findViewById(R.id.action_back).setOnClickListener(leftListener);
        }
    }
}
