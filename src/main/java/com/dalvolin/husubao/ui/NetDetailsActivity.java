/*
 * Shows details of the current network connection as a list of text lines, and plots a
 * signal-strength history with an elapsed-time label in a chart view. refreshNetState works out
 * the network type, resets the timer and chart, sets the header text and then calls updateDetails.
 * updateDetails refills detailItems for that type, adds the latest reading to the chart and
 * reschedules itself through RefreshHandler, so it repeats about once a second. signalDbm is
 * shared state: the telephony listener writes it, and the WiFi, disconnected and airplane loaders
 * overwrite it. EventBus notifications received between onResume and onPause restart the cycle
 * through refreshNetState, and a rightward swipe closes the page.
 */
package com.dalvolin.husubao.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvolin.husubao.R;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.SignalStrengthMonitor;
import com.dalvolin.husubao.resource.WeakHandler;
import com.dalvolin.husubao.thread.NetManager;
import com.dalvolin.husubao.ui.view.VelocityFlowerView;
import com.dalvolin.husubao.utils.PhoneSignalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 网络详情
 */
public class NetDetailsActivity extends BaseActivity implements Observer {

	/**
	 * updateDetails only checks for STATE_PAUSED, and an unset int field is 0, which equals
	 * STATE_RESUMED, so the call made from onCreate runs before onResume has set the state.
	 */
	private final static int STATE_RESUMED = 0;
	private final static int STATE_PAUSED = 1;
	
	private int pageState;
	
	private TextView statusText;
	private ImageView networkIcon;
	private VelocityFlowerView flowerView;
	private ListView detailList;
	
	private TelephonyManager telephonyManager;
	/**
	 * Set by refreshNetState and switched on by updateDetails, so refreshNetState must run before
	 * the first updateDetails, because a switch on a null enum throws NullPointerException.
	 */
	private NetManager.NetworkStatus currentNetType;

	/** 当前信号强度 */
	private int signalDbm = 0;

	/** 网络状态列表展示项 */
	private List<String> detailItems = new ArrayList<String>();
	/**
	 * The adapter holds the same list object as detailItems, so the loaders clear and refill that
	 * list in place, and notifyDataSetChanged makes the ListView show the new rows.
	 */
	private NetInfoAdapter listAdapter;

	/** 信号强度监听器 */
	private SignalStrengthListener signalListener;
	/** 手机连接网络信息 */
	private String[] networkInfo;

	private RefreshHandler refreshHandler = new RefreshHandler(this);

	/**
	 * Never set back to true. On the first updateDetails pass nothing is plotted and the next pass
	 * is scheduled with zero delay; after that, any pass where signalDbm is still 0 also takes the
	 * zero-delay branch.
	 */
	private boolean firstTick = true;

	/** 已经过秒数 */
	private int elapsedSeconds = 0;
	/** 计时器：时 */
	private int hours = 0;
	/** 计时器：分钟 */
	private int minutes = 0;
	/** 计时器：秒 */
	private int seconds = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_netdetail);
		setTitleText("网络详情");
		
		// Read before refreshView and before any touch handling; dispatchTouchEvent needs a
		// horizontal move of more than ten times this distance to close the page.
		this.touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
		
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		signalListener = new SignalStrengthListener();
		// Registered here and released in onDestroy with LISTEN_NONE; the callbacks update the
		// shared signalDbm field.
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		
		statusText = (TextView) findViewById(R.id.netdetai_current_nettype);
		networkIcon = (ImageView) findViewById(R.id.netdetai_nettype_icon);
		flowerView = (VelocityFlowerView) findViewById(R.id.network_level_flowreview);
		detailList = (ListView) findViewById(R.id.netdetail_list);
		// The adapter must exist before refreshView, because updateDetails calls
		// notifyDataSetChanged on it; it is attached to the ListView afterwards, once the first
		// rows are already loaded.
		listAdapter = new NetInfoAdapter(NetDetailsActivity.this, detailItems);
		//初始化
		refreshView();
		detailList.setAdapter(listAdapter);
	}
	
	/**
	 * 刷新网络状态
	 */
	private void refreshView(){
		refreshNetState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pageState = STATE_RESUMED;
		EventBus.addObserver(this);
		// Restarts the refresh loop after a pause; scheduleUpdate drops any pending tick first, so
		// only one tick is ever queued.
		updateDetails();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// From here on updateDetails returns without rescheduling, so a tick that is already
		// queued fires once and the loop stops.
		pageState = STATE_PAUSED;
		EventBus.removeObserver(this);
	}
	


	/**
	 * 更新界面显示
	 */
	private void updateDetails() {
		if (pageState != STATE_PAUSED){
			switch (currentNetType){
			case WiFi:
				loadWifiInfo();
				break;
			case Unknown:
			case Disconnected:
			// AP is handled like a disconnected state, so the no-network icon is shown again for
			// it.
			case AP:
				networkIcon.setVisibility(View.VISIBLE);
				loadDisconnectedInfo();
				break;
			case Mobile2G:
			case Mobile3G:
			case Mobile4G:
				loadMobileInfo();
				break;
			case Airplane:
				loadAirplaneInfo();
				break;

			default:
				break;
		}
			
			// Keeps the chart bounded: the oldest sample is removed before a new one can be added
			// at full size.
			if (flowerView.getDataSize() >= flowerView.getMaxDataSize()){
				flowerView.removeDataAt(0);
			}
			if (signalDbm != 0 && ! firstTick){
				flowerView.setData(signalDbm);
				// With elapsedSeconds = 3725 this gives 1 hour, (3725 % 3600) / 60 = 2 minutes and
				// 3725 % 60 = 5 seconds.
				hours = elapsedSeconds / 3600;
				minutes = (elapsedSeconds % 3600) / 60;
				seconds = elapsedSeconds % 60;
				flowerView.setTime(hours, minutes, seconds);
				// The counter rises once for each plotted sample, so the time shown counts samples
				// taken at the one-second tick rate.
				elapsedSeconds ++;
			}
			flowerView.invalidate();
			this.listAdapter.notifyDataSetChanged();
			if (signalDbm != 0 && ! firstTick){
				// Once a reading exists, the next pass is scheduled one second later.
				refreshHandler.scheduleUpdate(1000);
			} else {
				firstTick = false;
				refreshHandler.scheduleUpdate(0);
			}
		}
    }

	/**
	 * 载入wifi详情
	 */
	private void loadWifiInfo(){
		detailItems.clear();
		// The monitor is refreshed before the SSID, MAC and IP are read; it is refreshed again
		// before the signal is read.
		SignalStrengthMonitor.getInstance().refresh();
		//SSID
		String ssid = SignalStrengthMonitor.getInstance().getSsid();
		detailItems.add("SSID: " + (ssid == null ? "未连接WiFi" : ssid));
		//mac
		detailItems.add("MAC地址: " + SignalStrengthMonitor.getInstance().getMacAddress());
		//ip
		String ip = SignalStrengthMonitor.getInstance().getIpAddress();
		String ipString = (ip == null ? "IP地址: 获取出错" : "IP地址: " + ip);
		detailItems.add(ipString);
		//加密方式
		String []msg = SignalStrengthMonitor.getInstance().getEncryptionAndChannel();
		// Element 0 of the returned array is the encryption type and element 1 is the channel.
		if (msg[0] == null){
			detailItems.add("加密方式: 没有加密");
		} else {
			detailItems.add("加密方式: " + msg[0]);
		}
		//检测信号强度
		SignalStrengthMonitor.getInstance().refresh();
		// Replaces any value written by the telephony listener, so while on WiFi the chart plots
		// the WiFi signal.
		this.signalDbm = SignalStrengthMonitor.getInstance().getWifiSignalDbm();
		// Clamps the value to the range -90 to -45 dBm; for example, -30 becomes -45 and -97
		// becomes -90.
		signalDbm = signalDbm > -45 ? -45 : signalDbm;
		signalDbm = signalDbm < -90 ? -90 : signalDbm;
		detailItems.add("信号强度: " + signalDbm + "dBm");
		//速率
		detailItems.add("最大连接速率: " + SignalStrengthMonitor.getInstance().getMaxLinkSpeed());
		//信道
		String chl = msg[1];
		if (TextUtils.isEmpty(chl)){
			detailItems.add("信道: 获取失败");
		} else {
			detailItems.add("信道: " + chl);
		}
	}

	/**
	 * 载入移动网络信息
	 */
	private void loadMobileInfo(){
		detailItems.clear();
		//运营商
		detailItems.add("网络运营商: " + SignalStrengthMonitor.getInstance().getOperatorName());
		//网络类型
		networkInfo = SignalStrengthMonitor.getInstance().getNetworkTypeAndSpeed();
		if (networkInfo[0] == null){
			detailItems.add("网络类型: 获取失败");
		}else{
			detailItems.add("网络类型: " + networkInfo[0]);
		}
		//最大速率
		if (networkInfo[1] == null){
			detailItems.add("最高速率: 未知");
		}else{
			detailItems.add("最高速率: " + networkInfo[1]);
		}
		//数据状态
		String msg = SignalStrengthMonitor.getInstance().getDataState();
		detailItems.add("数据状态: " + (msg == null ? "获取失败" : msg));
		
		// For mobile networks the value comes from the telephony listener; 0 means no reading has
		// arrived yet, so the line is left blank.
		if (signalDbm != 0){
			detailItems.add("信号强度: " + signalDbm + "dBm");
		} else {
			detailItems.add("信号强度: ");
		}
		//移动设备ID，手机唯一标识
		detailItems.add("设备ID(IMEI): " + SignalStrengthMonitor.getInstance().getImei());
		//网络ID
		detailItems.add("网络ID(IMSI): " + SignalStrengthMonitor.getInstance().getImsi());
	}
	
	/**
	 * 载入网络断开信息
	 */
	private void loadDisconnectedInfo(){
		detailItems.clear();
		// A fixed nonzero value, so the chart keeps plotting and the loop runs at one second while
		// disconnected; the list shows it as below -100 dBm.
		this.signalDbm = -100;
		//运营商
		String operator = SignalStrengthMonitor.getInstance().getOperatorName();
		// A blank or whitespace-only operator name is shown as a failure message.
		detailItems.add("网络运营商: " + (operator.trim().equals("") ? "获取失败" : operator.trim()));
		//最大网络速度
		String []netInfo = SignalStrengthMonitor.getInstance().getNetworkTypeAndSpeed();
		if (netInfo[0] == null){
			detailItems.add("网络类型: 获取失败");
		} else {
			detailItems.add("网络类型: " + netInfo[0]);
		}
		if (netInfo[1] == null){
			detailItems.add("最高速率: 未知");
		}else{
			detailItems.add("最高速率: " + netInfo[1]);
		}
		detailItems.add("数据状态: 未连接");
		detailItems.add("信号强度: <" + signalDbm + "dBm");
		//移动设备ID，手机唯一标识
		detailItems.add("设备ID(IMEI): " + SignalStrengthMonitor.getInstance().getImei());
		//网络ID
		String id = SignalStrengthMonitor.getInstance().getImsi();
		// A null or blank IMSI is shown as a failure message instead of an empty value.
		detailItems.add("网络ID(IMSI): " + ((id == null || id.trim().equals("")) ? "获取失败" : id));
	}
	
	/**
	 * 载入飞行模式信息
	 */
	private void loadAirplaneInfo(){
		detailItems.clear();
		this.signalDbm = -100;
		//运营商
		String operator = SignalStrengthMonitor.getInstance().getOperatorName();
		detailItems.add("网络运营商: " + (operator.trim().equals("") ? "获取失败" : operator.trim()));
		//移动设备ID，手机唯一标识
		detailItems.add("设备ID(IMEI): " + SignalStrengthMonitor.getInstance().getImei());
		//网络ID
		String id = SignalStrengthMonitor.getInstance().getImsi();
		detailItems.add("网络ID(IMSI): " + ((id == null || id.trim().equals("")) ? "获取失败" : id));
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Only notifications from the EventBus observable cause a refresh.
		if (EventBus.isBus(observable)) {
			refreshNetState();	
		}
	}

	
	/**
	 * 重设网络状态
	 */
	private void refreshNetState() {
		// WiFi is checked first, so it takes priority over whatever NetManager reports as its
		// status.
		boolean isWifi = NetManager.getInstance().isWifi();
		if (isWifi) {
			currentNetType = NetManager.NetworkStatus.WiFi;
		}else {
			currentNetType = NetManager.getInstance().getStatus();
		}
		flowerView.setNetworkType(currentNetType);
		resetTimer();
		flowerView.clearData();
		// The icon is hidden first, and the switch below makes it visible again only for the
		// not-connected states.
		networkIcon.setVisibility(View.INVISIBLE);
		switch (currentNetType){
			case Unknown:
			case Disconnected:
			case AP:
				networkIcon.setVisibility(View.VISIBLE);
				statusText.setText("当前网络: 未连接");
				break;
			case WiFi:
				statusText.setText("当前网络: WiFi");
				break;
			case Mobile2G:
				statusText.setText("当前网络: 2G");
				break;
			case Mobile3G:
				statusText.setText("当前网络: 3G");
				break;
			case Mobile4G:
				statusText.setText("当前网络: 4G");
				break;
			case Airplane:
				statusText.setText("当前网络: 飞行模式");
				break;

		}
		// scheduleUpdate cancels any queued tick, so calling this from an EventBus update does not
		// start a second loop.
		updateDetails();
	}
	
	private void resetTimer() {
		//重置定时器
		this.elapsedSeconds = 0;
		hours = minutes = seconds = 0;
		flowerView.setTime(hours, minutes, seconds);
	}

	/** 滑动监听所需坐标 */
	private float downX;
	private float downY;
	private int touchSlop;

	/**
	 * 页面滑动关闭
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = ev.getX();
				downY = ev.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float newX = ev.getX() - downX;
				float newY = ev.getY() - downY;
				// Closes only when the move is mostly horizontal and to the right; for example,
				// with a touch slop of 8 px the finger must move more than 80 px right.
				if (Math.abs(newX) > Math.abs(newY) && newX > touchSlop * 10) {
					// 关闭效果
					closeWithAnimation();
				}
			}
		}
		// The event is always passed on, so child views still get the touches that come before the
		// close.
		return super.dispatchTouchEvent(ev);
	}

	private void closeWithAnimation(){
		finish();
		// Called right after finish to replace the default exit animation with the
		// slide-to-the-right pair.
		this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the signal callbacks, which would otherwise keep writing to this activity after it
		// is destroyed.
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * 监听所需数据
	 *
	 */
	class SignalStrengthListener extends PhoneStateListener {
		@Override
	    public void onSignalStrengthsChanged(SignalStrength signalStrength) {   
	        super.onSignalStrengthsChanged(signalStrength);   
	        // The converted value is stored in the shared field, and loadMobileInfo and the chart
	        // read it on the next tick.
	        signalDbm = PhoneSignalUtils.getSignal(NetDetailsActivity.this, signalStrength, -100);
	    } 
	}
	
	/**
	 * 网络状态列表适配器
	 *
	 */
	class NetInfoAdapter extends BaseAdapter{

		private List<String> items;
		private Context context;
		
		public NetInfoAdapter(Context context, List<String> items){
			this.context = context;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled returning false, this makes every row display-only, so rows
			// cannot be clicked or selected.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call; convertView is not reused.
			View view = LinearLayout.inflate(context,  R.layout.netdetail_list_cell, null);
			TextView textview = (TextView) view.findViewById(R.id.netdetail_list_cell_tv);
			textview.setText(items.get(position));
			return view;
		}
		
	}

    /**
     * 每隔一段时间更新界面
     */
    private static final class RefreshHandler extends WeakHandler<NetDetailsActivity> {

        public RefreshHandler (NetDetailsActivity target) {
            super (target);
        }

        @Override
        protected void onMessage (NetDetailsActivity target, Message msg) {
        	// Each delivered message runs one updateDetails pass, which queues the next message
        	// and so closes the loop.
        	target.updateDetails();
        }

        /**
         * 安排何时更新界面
         * @param delay 更新间隔时间
         */
        public void scheduleUpdate (final int delay) {
            // Removes any queued message with code 0 before queuing a new one, so at most one tick
            // is pending.
            removeMessages(0);
            sendMessageDelayed(
                    obtainMessage(0), delay);
        }
    }
}
