/*
 * Builds a centered confirmation dialog with a title, a message and up to two buttons, sized to
 * 90% of the screen width. The layout is inflated once in the constructor. setPositiveButton and
 * setNegativeButton both go through bindButton, which shows or hides a button, sets or clears the
 * shared click handler, and restyles the button bar from the visibility of both buttons. Clicks
 * reach one inner listener, which calls the matching DialogInterface listener and then dismisses
 * unless setDismissOnButtonClick(false) was called. Builder stores values and applies them to a
 * new dialog in create().
 */
package com.dalvolin.husubao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.utils.StringUtils;

public class ConfirmDialog extends Dialog {
    private final View contentView;
    private final TextView titleView;
    private final TextView messageView;
    private final View buttonBar;
    private final TextView confirmButton;
    private final TextView cancelButton;
    /**
     * One handler instance serves both buttons and tells them apart by view id.
     */
    private final ButtonClickListener clickListener = new ButtonClickListener();
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;
    /**
     * Read by ButtonClickListener to decide whether a button click also dismisses. It is separate
     * from Dialog's own setCancelable.
     */
    private boolean cancelable = true;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private int mode;
    private boolean dismissOnFocusLoss;

    public ConfirmDialog(Context context, int themeID) {
        super(context, themeID);
        this.contentView = LayoutInflater.from(context).inflate(R.layout.dialog, null);
        this.titleView = (TextView) this.contentView.findViewById(R.id.text_title);
        this.messageView = (TextView) this.contentView.findViewById(R.id.text_mess);
        this.buttonBar = this.contentView.findViewById(R.id.button);
        this.confirmButton = (TextView) this.contentView.findViewById(R.id.button_confirm);
        this.cancelButton = (TextView) this.contentView.findViewById(R.id.button_cancel);

        this.setContentView(contentView);
        Window window = this.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The width is a fraction of the screen; for example, a 1080 px wide display gives
        // (int)(1080 * 0.9) = 972 px. The height attribute is left unchanged.
        wlp.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wlp);
    }

    public ConfirmDialog(Context context) {
        this(context, R.style.AppDialogTheme);
    }

    public void setDismissOnFocusLoss(boolean dismissOnFocusLoss) {
        this.dismissOnFocusLoss = dismissOnFocusLoss;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While the flag is set, the dialog dismisses whenever its window loses focus, for example
        // when another window comes to the front.
        if (this.dismissOnFocusLoss && (!hasFocus)) {
            this.dismiss();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * 设置点击按钮后是否关闭对话框
     *
     * @param cancel 点击按钮后是否关闭
     */
    public void setDismissOnButtonClick(boolean cancel) {
        this.cancelable = cancel;
    }

    public boolean isDismissOnButtonClick() {
        return this.cancelable;
    }


    @Override
    public void setTitle(CharSequence title) {
        // A null title falls back to the fixed default text instead of clearing the view. An empty
        // string is still shown as empty.
        if (title == null) {
            this.titleView.setText("提示");
        } else {
            this.titleView.setText(title);
        }
    }

    public void setMessage(CharSequence message) {
        this.messageView.setText(StringUtils.replaceIfNull(message));
    }

    public void setMessage(int resid) {
        this.messageView.setText(resid);
    }

    /**
     * @param button 目标
     * @param title  按钮标题
     * @return 指定按钮有显示
     */
    private boolean bindButton(TextView button, CharSequence title) {
        boolean result;
        // TextUtils.isEmpty treats null and "" alike, so either one hides the button and removes
        // its click handler.
        if (TextUtils.isEmpty(title)) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
            result = false;
        } else {
            button.setText(title);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this.clickListener);
            result = true;
        }
        // Bit 0x01 marks the confirm button as visible and 0x02 the cancel button, so flag is 0,
        // 1, 2 or 3. Both buttons are checked after the change, so the bar style reflects the
        // combined state no matter which button was just bound.
        int flag = 0;
        if (this.confirmButton.getVisibility() == View.VISIBLE) {
            flag |= 0x01;
        }
        if (this.cancelButton.getVisibility() == View.VISIBLE) {
            flag |= 0x02;
        }
        if (flag == 0) { // 0: 两个按钮都不显示
            this.buttonBar.setVisibility(View.GONE);
        } else {
            this.buttonBar.setVisibility(View.VISIBLE);
            // For example, when both buttons are visible the flag is 0x01 | 0x02 = 3, and the
            // cancel button gets the left-side background. When only one button is visible, it
            // takes the full-width background.
            if (flag == 0x03) { // 0x03: 两个按钮都显示
                this.cancelButton.setBackgroundResource(R.drawable.selector_dialog_left_btn);
            } else if (flag == 0x01) { // 只有 confirmButton 显示
                this.confirmButton.setBackgroundResource(R.drawable.selector_dialog_btn_full);
            } else { // 只有 cancelButton 显示
                this.cancelButton.setBackgroundResource(R.drawable.selector_dialog_btn_full);
            }
        }
        return result;
    }

    public void setNegativeButton(CharSequence title, DialogInterface.OnClickListener listener) {
        // A hidden button also gets a null listener, so a listener passed with empty text is never
        // kept.
        if (bindButton(this.cancelButton, title)) {
            this.cancelListener = listener;
        } else {
            this.cancelListener = null;
        }

    }

    public void setPositiveButton(CharSequence title, DialogInterface.OnClickListener listener) {
        if (bindButton(this.confirmButton, title)) {
            this.confirmListener = listener;
        } else {
            this.confirmListener = null;
        }
    }

    /**
     * 为 false 时将确认按钮置灰
     *
     * @param isHighlight 是否高亮
     */
    public void setConfirmHighlight(boolean isHighlight) {
        // Only false changes anything. Passing true leaves the current background and text color
        // as they are.
        if (!isHighlight) {
            confirmButton.setBackgroundResource(R.drawable.selector_dialog_right_unhighlight_btn);
            int color = confirmButton.getResources().getColor(R.color.color_wsds_5);
            confirmButton.setTextColor(color);
            View lineView = contentView.findViewById(R.id.line);
            lineView.setVisibility(View.VISIBLE);
        }
    }

    public void hideCancelButton() {
        // Hides the cancel view directly instead of going through bindButton. The confirm button
        // gets the full-width background used when it is the only button shown.
        this.cancelButton.setVisibility(View.GONE);
        this.confirmButton.setBackgroundResource(R.drawable.selector_dialog_btn_full);
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Passes BUTTON_POSITIVE or BUTTON_NEGATIVE, so a single DialogInterface listener
            // could serve both buttons and still tell them apart.
            switch (v.getId()) {
                case R.id.button_confirm:
                    if (confirmListener != null) {
                        confirmListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                    break;
                case R.id.button_cancel:
                    if (cancelListener != null) {
                        cancelListener.onClick(ConfirmDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    break;
                default:
                    // A click from any other view returns before the dismiss check.
                    return;
            }
            // The caller's listener runs before dismiss, so it still sees the dialog open.
            if (cancelable) {
                dismiss();
            }
        }
    }

    /**
     * Collects values and applies them in create(). Every create() or show() call builds a new
     * dialog.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Stores the title for create(). If it is never set, create() passes null and the dialog
         * shows the default title.
         */
        public Builder setTitle2(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resid) {
            // Resolves the resource immediately through the builder's context, so create() only
            // handles CharSequence values.
            this.message = this.context.getText(resid);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(int id, DialogInterface.OnClickListener listener) {
            return this.setPositiveButton(this.context.getResources().getText(id), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(int id, DialogInterface.OnClickListener listener) {
            return this.setNegativeButton(this.context.getResources().getText(id), listener);
        }

        /**
         * A button whose text was never set reaches bindButton as null and stays hidden. If
         * neither button's text is set, the whole button bar is hidden.
         */
        public ConfirmDialog create() {
            ConfirmDialog result = new ConfirmDialog(this.context);
            result.setTitle(this.title);
            result.setMessage(this.message);
            result.setPositiveButton(this.positiveText, this.positiveListener);
            result.setNegativeButton(this.negativeText, this.negativeListener);
            return result;
        }

        public void show() {
            this.create().show();
        }

    }
}
