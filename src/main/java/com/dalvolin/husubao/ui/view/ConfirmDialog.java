/*
 * A dialog with a message view and up to two buttons, built from R.layout.dialog with the system
 * title turned off. initViews looks up the button and message views once, and setMessage,
 * setButtons and setButtonTexts then change their text and visibility. setListener installs one
 * shared DialogButtonListener on both buttons, but only when it is given a non-null listener. That
 * listener dismisses the dialog and reports whether confirm was pressed.
 */
package com.dalvolin.husubao.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvolin.husubao.R;

/**
 * 带确定取消的对话框
 */
public class ConfirmDialog extends Dialog {
	/** 不显示按钮 */
	public static final int BUTTON_NONE = -1;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 确认按钮
	 */
	TextView confirmButton;
	/**
	 * 取消按钮
	 */
	private TextView cancelButton;
	/**
	 * 消息
	 */
	private TextView messageView;

	/**
	 * Read by DialogButtonListener after it dismisses the dialog; if it is null at click time, the
	 * dialog still closes but nothing is reported.
	 */
	OnDialogClickListener listener;

	public boolean dismissed = true;

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);

		//不显示系统title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initViews();
	}

	public ConfirmDialog(Context context) {
		//默认使用应用对话框样式
		this(context, R.style.AppDialogTheme);

		//初始化所有控件
		initViews();
	}

	/**
	 * 设置点击回调
	 * @param listener 点击回调
	 */
	public void setListener(OnDialogClickListener listener) {
		this.listener = listener;
		if (this.listener != null) {
			//补充按钮点击事件
			bindListeners();
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		setContentView(R.layout.dialog);

		confirmButton = (TextView) findViewById(R.id.button_confirm);
		cancelButton = (TextView) findViewById(R.id.button_cancel);
		messageView = (TextView) findViewById(R.id.text_mess);

	}

	/**
	 * 修改对话框文字内容
	 * @param mess0 消息内容
	 * @param mess1 无用参数
	 */
	public void setMessage(CharSequence mess0, CharSequence mess1) {
		if (!TextUtils.isEmpty(mess0)) {
			messageView.setText(mess0);
		}
	}

	public void setMessageRes(int mess0, int mess1) {
		messageView.setText(mess0);
	}

	/**
	 * Takes string resource ids; passing BUTTON_NONE as normal hides cancel and switches confirm
	 * to the selector_dialog_btn_full background, while the confirm text is set in every case.
	 */
	public void setButtons(int emphasise, int normal) {
		if (normal == BUTTON_NONE) {
			cancelButton.setVisibility(View.GONE);
			confirmButton.setBackgroundResource(R.drawable.selector_dialog_btn_full);
		} else {
			cancelButton.setText(normal);
		}
		confirmButton.setText(emphasise);
	}

	/**
	 * A null or empty text hides that button and moves the other one onto the
	 * selector_dialog_btn_full background; if both texts are empty, both buttons end up hidden.
	 */
	public void setButtonTexts(CharSequence string1, CharSequence string2) {
		if (TextUtils.isEmpty(string1)) {
			confirmButton.setVisibility(View.GONE);
			cancelButton.setBackgroundResource(R.drawable.selector_dialog_btn_full);
		} else {
			confirmButton.setText(string1);
		}

		if (TextUtils.isEmpty(string2)) {
			cancelButton.setVisibility(View.GONE);
			confirmButton.setBackgroundResource(R.drawable.selector_dialog_btn_full);
		} else {
			cancelButton.setText(string2);
		}
	}


	/**
	 * 绑定点击事件
	 */
	public void bindListeners() {
		// One listener instance serves both buttons and tells them apart by comparing the clicked
		// id with the confirm button's id.
		DialogButtonListener listener = new DialogButtonListener(this);
		confirmButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
	}

	public interface OnDialogClickListener {
		void onClick(ConfirmDialog dialog, boolean confirmed);

	}
}
