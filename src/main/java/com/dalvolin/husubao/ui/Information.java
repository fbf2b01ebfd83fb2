/*
 * Displays the content of one stored message, looked up in InfoManager by a UUID passed as two
 * long extras.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.InfoManager;
import com.dalvolin.husubao.data.InformationData;

import java.util.UUID;

public class Information extends BaseActivity {

    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        showMessage();
    }

    private void showMessage() {
        Intent intent = getIntent();
        // The UUID arrives split into its high and low 64 bits under uuid_m and uuid_l, as
        // InformationCenter sends it; a missing extra reads as 0.
        long mostSignificant = intent.getLongExtra("uuid_m", 0);
        long leastSignificant = intent.getLongExtra("uuid_l", 0);
        UUID uuid = new UUID(mostSignificant, leastSignificant);
        InformationData info = InfoManager.INSTANCE.getInfo(uuid);
        // If no message matches, the text view keeps the content from the layout.
        if (info != null) {
            this.contentView.setText(info.content);
        }
    }

    private void initViews() {
        setContentView(R.layout.information);
        this.contentView = (TextView) findViewById(R.id.text_content);
    }
}
