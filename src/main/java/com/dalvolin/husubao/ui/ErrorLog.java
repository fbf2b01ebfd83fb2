/*
 * Shows a text log. Bytes passed in the launching intent under "content" take priority, and
 * otherwise the saved log file is read. If neither yields bytes the view stays empty. The bytes
 * are decoded with the platform default charset.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.utils.FileUtils;

public class ErrorLog extends BaseActivity {

	private TextView contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_log);
		this.contentView = (TextView) findViewById(R.id.text_content);
		final Intent intent = getIntent();
		byte[] contentBytes = intent.getByteArrayExtra("content");
		if (contentBytes == null) contentBytes = readLogFile();
		if (contentBytes != null) {
			this.contentView.setText(new String(contentBytes));
		}
	}

	private static byte[] readLogFile() {
		return FileUtils.read(FileUtils.getLogFileFullName());
	}
}
