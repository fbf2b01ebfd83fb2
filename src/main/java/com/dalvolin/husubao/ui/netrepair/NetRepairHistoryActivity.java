/*
 * Repair history screen: the base class sets the layout and fills the count header during
 * super.onCreate, after which this class fills the list view with the store's records. The header
 * shows the store's cumulative total, which can be larger than the number of listed records.
 */
package com.dalvolin.husubao.ui.netrepair;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.ui.adapter.NetRepairHistoryAdapter;

import java.util.List;

/**
 * 修复记录界面
 */
public class NetRepairHistoryActivity extends RecordsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView lv = (ListView) findViewById(R.id.netrepair_history_list);
        List<NetRepairRecord> records = NetRepairRecordStore.INSTANCE.toList();
        ListAdapter adapter = new NetRepairHistoryAdapter(this, records);
        lv.setAdapter(adapter);
    }

    @Override
    protected int getRecordCount() {
        return NetRepairRecordStore.INSTANCE.getCount();
    }

    @Override
    protected String getRecordLabel() {
        return "修复";
    }

    @Override
    protected int getRecordType() {
        return 22;
    }

}
