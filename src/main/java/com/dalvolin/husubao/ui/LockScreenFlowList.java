/*
 * Lock-screen traffic summary page, built from the starting Intent. showSummary reads the total
 * spare and consumed bytes and a start time to build the header text. It hides the spare view when
 * no spare traffic exists. It then merges the per-app list: kept rows are installed apps with at
 * least 5 KB, and every other app's traffic is folded into one system row (uid -1). The rows are
 * sorted and shown. Pausing finishes the activity.
 */
package com.dalvolin.husubao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.AppEntry2;
import com.dalvolin.husubao.data.LockScreenFlowInfo;
import com.dalvolin.husubao.thread.AppListController;
import com.dalvolin.husubao.ui.adapter.LockScreenFlowAdapter;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.StringUtils;
import com.dalvolin.husubao.utils.UIUtils;
import com.dalvolin.husubao.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 锁屏后的流量页
 * 
 */
public class LockScreenFlowList extends BaseActivity implements android.view.View.OnClickListener {

	private TextView messageText;
	private ListView appList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lockscreenflow);
		
		MobclickAgent.onEvent(this, "notification_screenlock_read");
		
		UserActionManager.INSTANCE.recordValue(14, 23);
		
		initViews();
		showSummary();
	}

	private void showSummary() {
		Intent intent = getIntent();
		// Both totals default to 0. Flow management counts as on only when the spare total is
		// positive.
		long totalSpare = intent.getLongExtra("totalSpare", 0);
		long totalConsume = intent.getLongExtra("totalConsume", 0);
		String time = intent.getStringExtra("time");
		String formatedTime = String.format("(%s分起)", time);
		boolean flowManage = totalSpare > 0;
		
		// 是否有流量管理
		String pre = StringUtils.getLockScreenContentFromat(flowManage);
		if(!flowManage){
			TextView tv = (TextView) findViewById(R.id.text_spare);
			tv.setVisibility(View.GONE);
		}
		
		SpannableStringBuilder content = StringUtils.formatLockScreenFlowContent(totalSpare, totalConsume, 
				String.format("锁屏期间%s\n%s", pre, formatedTime), flowManage);
		messageText.setText(content);
		
		ArrayList<LockScreenFlowInfo> singleFlows = intent.getParcelableArrayListExtra("flowDatas");
		//异常条件
		if(singleFlows == null){
			finish();
			return;
		}
		
		List<LockScreenFlowInfo> flowsToDisplay = mergeFlowInfo(singleFlows);
		
		// Sorting runs after the merge so the system row is ranked along with the app rows.
		Collections.sort(flowsToDisplay, new Utils.ComparatorLockScreenRanking());
		LockScreenFlowAdapter adapter = new LockScreenFlowAdapter(this, flowsToDisplay, flowManage);
		appList.setAdapter(adapter);
	}

	/**
	 * 只展示系统流量信息以及流量不小于5KB的已安装应用信息，其余应用的流量并入系统流量
	 */
	private List<LockScreenFlowInfo> mergeFlowInfo(List<LockScreenFlowInfo> flowInfo) {
		long totalSpare = 0;// 剩余流量
		long totalConsume = 0;// 消耗流量
		// 已安装的应用列表
		SparseArray<AppEntry2> installedApps = AppListController.getInstance().getInstalledAppArray();
		LockScreenFlowInfo systemData = null;
		List<LockScreenFlowInfo> appDatas = new ArrayList<LockScreenFlowInfo>();
		
		for (LockScreenFlowInfo data : flowInfo) {
			// The row with uid -1 is the system row. If there are several, the last one read wins.
			if (data.getUid() == -1) {
				systemData = data;
			} else {
				long consume = data.getTotalBytes();
				// 保留流量不小于5KB的已安装应用
				boolean contains = installedApps.get(data.getUid()) != null ? true : false;
				// The threshold is 5 × 1024 = 5120 bytes. An installed app with 4000 bytes is
				// merged, and one with 5120 bytes is kept.
				boolean removeable = consume < 5 * 1024 ? true : false;
				if (contains && !removeable) {
					appDatas.add(data);
				} else {
					totalSpare += data.getSpareFlow();
					totalConsume += data.getTotalBytes();
				}
			}
		}

		// A system row is created or changed only if the merged apps contributed some spare or
		// consumed bytes.
		if (totalSpare > 0 || totalConsume > 0) {
			if (systemData == null) {
				// The new system row gets the merged consumed bytes, then the merged spare total.
				systemData = Utils.createSystemFlowInfo(totalConsume, 0L);
				systemData.setSpareFlow(totalSpare);
			} else {
				totalSpare += systemData.getSpareFlow();
				systemData.setSpareFlow(totalSpare);
				// The merged consumption is added to the existing row's mobile received bytes, and
				// its spare is raised by the merged spare.
				systemData.setMobileRxBytes(systemData.getMobileRxBytes() + totalConsume);
			}
		}
		// The system row is appended last, whether it came from the input or was created here.
		if (systemData != null) {
			appDatas.add(systemData);
		}
		return appDatas;
	}

	private void initViews() {
		messageText = (TextView) findViewById(R.id.text_mess);
		appList = (ListView) findViewById(R.id.list_app);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the page is never kept once the user leaves it.
		finish();
	}

	@Override
	public void onClick(View v) {
		// Only these three ids react; any other clicked view is ignored.
		switch (v.getId()) {
		case R.id.image_label:
			startActivity(new Intent(this, MainActivity.class));
			break;
		case R.id.image_setting:
			UIUtils.turnActivity(this, Setting.class);
			break;
		case R.id.button_exit:
			finish();
			break;
		}
	}

}
