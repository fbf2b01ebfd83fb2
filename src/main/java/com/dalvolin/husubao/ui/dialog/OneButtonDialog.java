/*
 * Shows a message, one button and a close icon under a title image scaled by 0.75. Both the button
 * and the close icon dismiss the dialog through one inner listener. That listener also receives
 * the dismiss callback and tells an optional CloseListener whether the button was the trigger.
 * Outside code cannot attach its own dismiss listener: setOnDismissListener throws, and callers
 * use setOnCloseListener instead.
 */
package com.dalvolin.husubao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.utils.BitMapUtils;

import java.security.InvalidParameterException;

/**
 * 只有一个按钮的 Dialog
 */
public class OneButtonDialog extends Dialog {
    private final TextView messageView;
    private final Button confirmButton;
    private final View closeView;
    private final DismissListener buttonListener = new DismissListener();
    private CloseListener closeListener;

    public OneButtonDialog(Context context) {
        super(context, R.style.AppDialogTheme);
        View contentView = LayoutInflater.from(context).inflate(R.layout.common_dialog_one_button, null);
        this.setContentView(contentView);
        this.messageView = (TextView) contentView.findViewById(R.id.text_message);
        this.confirmButton = (Button) contentView.findViewById(R.id.button);
        this.confirmButton.setOnClickListener(this.buttonListener);
        this.closeView = contentView.findViewById(R.id.image_close);
        this.closeView.setOnClickListener(this.buttonListener);
        // 设置图标
        final ImageView iv = (ImageView) contentView.findViewById(R.id.image_title);
        final float rate = 0.75f;
        // Passes the same 0.75 factor to imageZoom for both directions, so the bitmap is scaled
        // evenly.
        iv.setImageBitmap(BitMapUtils.imageZoom(BitmapFactory.decodeResource(context.getResources(), R.drawable.popwin_title), rate, rate));
        // 不允许再外面设置监听器
        super.setOnDismissListener(this.buttonListener);
    }

    @Deprecated
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        // The constructor registers the internal listener through super, bypassing this override.
        // Every later call throws InvalidParameterException, so the close callback cannot be
        // replaced.
        throw new InvalidParameterException("Use OnDialogCloseListener");
    }

    /**
     * 设置关闭监听器
     *
     * @param l 监听器
     */
    public void setOnCloseListener(CloseListener l) {
        this.closeListener = l;
    }

    /**
     * 设置正文
     *
     * @param text 正文
     */
    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }

    /**
     * 设置按钮标题
     *
     * @param text 按钮标题
     */
    public void setButtonText(CharSequence text) {
        confirmButton.setText(text);
    }

    public interface CloseListener {

        /**
         * 对话框关闭的回调函数
         *
         * @param dialog 对话框本身
         * @param isEvent 是否点击了按钮
         */
        void onClose(DialogInterface dialog, boolean isEvent);
    }

    private class DismissListener implements View.OnClickListener, OnDismissListener {
        private boolean confirmed;

        @Override
        public void onClick(View v) {
            // Recorded before dismiss so onDismiss can pass it on; a click on the close icon gives
            // false.
            this.confirmed = (v == confirmButton);
            dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Also runs for dismissals that don't come from a click, such as the back key. Then
            // confirmed keeps its current value, which is false if the button has never been
            // pressed.
            if (closeListener != null) {
                closeListener.onClose(OneButtonDialog.this, confirmed);
            }
        }
    }
}
