/*
 * Shows the FAQ page, logs the visit to the analytics SDK and to the user-action recorder,
 * displays one answer by parsing an HTML string resource with Html.fromHtml so its markup appears
 * as styled text, and attaches a touch listener to the scroll area.
 */
package com.dalvolin.husubao.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.upload.UserActionManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 常见问题
 */
public class QAQuestion extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qa);
		setTitleRes(R.string.qa);

		MobclickAgent.onEvent(this, "QA");
		//记录用户行为
		UserActionManager.INSTANCE.recordValue(14, 14);
	
		Spanned spanned = Html.fromHtml(getResources().getString(R.string.qa_answer3));
		TextView view = (TextView) findViewById(R.id.text_answer3);
		view.setText(spanned);
		
		//为滚动区域添加触摸监听器
		findViewById(R.id.qa_scrollview).setOnTouchListener(new QAScrollListener(this));
	}

}
