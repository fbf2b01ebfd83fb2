/*
 * Tracks and queries the device's network state. A singleton caches connected, Wi-Fi and mobile
 * flags. initNetState refreshes them when the singleton is built and again on
 * onConnectivityChange, which also posts NetChange on EventBus. Each refresh pushes the matching
 * network class to the VPN sender. getStatus combines airplane mode, the cached flags and the
 * cached hotspot state with a live class lookup. Static helpers query ConnectivityManager,
 * WifiManager and TelephonyManager directly, several through reflection on hidden methods.
 */
package com.dalvolin.husubao.thread;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dalvolin.husubao.OnOffState;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.data.NodeAddress;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.repair.AirplaneMode;
import com.dalvolin.husubao.utils.LogUtil;

import java.lang.reflect.Method;

public class NetManager {

	/**
	 * Raw subtype codes matched in getMobileNetworkType, where 17 maps to 3G and 16 to 2G.
	 */
	public static final int _NETWORK_TYPE_17 = 17;
	public static final int _NETWORK_TYPE_GSM = 16;
	
	public enum NetworkStatus {
		Unknown,
		Disconnected,
		WiFi,
		Mobile2G,
		Mobile3G,
		Mobile4G,
		AP,		// 正作为WiFi热点存在
		Airplane,	// 飞行模式
		;
	}

	/**
	 * Class codes returned by getNetworkClass and sent to the VPN sender; isNetworkMobile counts
	 * only 2, 3 and 4 as mobile.
	 */
	public static final int NETWORK_CLASS_UNKNOWN = -1;
	public static final int NETWORK_CLASS_WIFI = 1;
	public static final int NETWORK_CLASS_2_G = 2;
	public static final int NETWORK_CLASS_3_G = 3;
	public static final int NETWORK_CLASS_4_G = 4;
	
	/**
	 * Stored in lastAddress while on mobile data, in place of a Wi-Fi address.
	 */
	private static final String TELEPHONE = "telephone";
	

	/**
	 * Created when the class loads, so the constructor's system-service calls need AppContext's
	 * context to be available at first use.
	 */
	public static NetManager instance = new NetManager();
	public static NetManager getInstance() {
		return instance;
	}
	
	/**
	 * Set the first time a connected mobile network is seen; nothing here resets it.
	 */
	private boolean histroy_mobile_connected;
	public boolean hasMobileHistoryConnection(){
		return histroy_mobile_connected;
	}
	
	/**
	 * The order of checks decides overlaps: airplane mode wins over everything, and Wi-Fi wins
	 * over hotspot. The mobile class is looked up live rather than cached, so if the active
	 * network is no longer mobile the default branch gives Unknown.
	 */
	public NetworkStatus getStatus() {
		NetworkStatus status;
		if (OnOffState.On == AirplaneMode.getState(AppContext.getInstance())) {
			// 飞行模式
			status = NetworkStatus.Airplane;
		} else if (isNetworkConnected() == false) {
			// 未连接
			status = NetworkStatus.Disconnected;
		} else if (isWifi()) {
			// Wifi网
			status = NetworkStatus.WiFi;
		} else if (isWifiAPEnabledOrEnabling()) {
			// 作为WiFi热点
			status = NetworkStatus.AP;
		} else if (is3G()) {
			// 3G/2G/4G网
			switch (getNetworkClass()) {
			case NetManager.NETWORK_CLASS_2_G:
				status = NetworkStatus.Mobile2G;
				break;
			case NetManager.NETWORK_CLASS_3_G:
				status = NetworkStatus.Mobile3G;
				break;
			case NetManager.NETWORK_CLASS_4_G:
				status = NetworkStatus.Mobile4G;
				break;
			default:
				status = NetworkStatus.Unknown;
				break;
			}
		} else {
			status = NetworkStatus.Unknown;
		}
		return status;
	}

	public void init() {
	}
	
	/**
	 * Reads the hidden getWifiApState by reflection; any failure leaves stateWifiAP at -1.
	 */
	private NetManager() {
		initNetState();
		try {
			WifiManager manager = (WifiManager)AppContext.getInstance().getSystemService(Context.WIFI_SERVICE);
			Method method = manager.getClass().getMethod("getWifiApState");
			if (method != null) {
				Integer value = (Integer)method.invoke(manager);
				if (value != null) {
					this.stateWifiAP = value.intValue();
					// Raw readings of 10 or more are shifted down, so 13 becomes 3
					// (WIFI_AP_STATE_ENABLED); smaller values are kept as they are.
					if (this.stateWifiAP >= 10) {
						this.stateWifiAP -= 10;
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Read from the system only in the constructor; after that only setWifiAPState changes it.
	 */
	private int stateWifiAP = -1;
	
	public int getWifiAPState() {
		return this.stateWifiAP;
	}
	
	public boolean isWifiAPEnabledOrEnabling() {
		return stateWifiAP == WIFI_AP_STATE_ENABLED || stateWifiAP == WIFI_AP_STATE_ENABLING;
	}
	
	public void setWifiAPState(int value) {
		this.stateWifiAP = value;
	}

	/**
	 * Written only by set3GState, setWifiState and setDisconnected, so at most one of wifi and
	 * net3G is true, and either implies networkConnected.
	 */
	private boolean networkConnected = false;
	private boolean wifi = false;
	private boolean net3G = false;
	private String lastAddress = "";
	private NodeAddress currNodeIP = null;
	
	public boolean isNetworkConnected() {
		return networkConnected;
	}
	public boolean isWifi() {
		return wifi;
	}
	public boolean is3G() {
		return net3G;
	}
	
	
	public void setCurrNodeIP(NodeAddress nodeip) {
		currNodeIP = nodeip;
	}
	
	public NodeAddress getCurrNodeIP() {
		return currNodeIP;
	}
	
	public void setFasterIP(NodeAddress nodeip) {
		if (!net3G) {
		}
	}

	/**
	 * The state is refreshed before the event is posted, so listeners read the new flags.
	 */
	public void onConnectivityChange() {
		initNetState();
		EventBus.post(EventBus.EventType.NetChange);
	}
	
	/**
	 * Wi-Fi is checked first, so when Wi-Fi and mobile are both connected Wi-Fi wins and the
	 * mobile history flag is left alone. Each connected branch returns, so setDisconnected runs
	 * only when neither is connected.
	 */
	private void initNetState() {
	
		ConnectivityManager connectMgr = (ConnectivityManager) AppContext.getInstance().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null) {
			if (NetworkInfo.State.CONNECTED == wifiNetwork.getState()) {
				setWifiState(getWifiAddress(wifiNetwork));
				VpnLooperThread.getSender().setNetworkClass(NETWORK_CLASS_WIFI);
				return;
			}
		}
		wifiNetwork = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiNetwork != null) {
			if (NetworkInfo.State.CONNECTED == wifiNetwork.getState()) {
				histroy_mobile_connected = true;
				set3GState(TELEPHONE);
				VpnLooperThread.getSender().setNetworkClass(getNetworkClass());
				return;
			}
		}
		setDisconnected();
	}
	/**
	 * True only for an available mobile network whose preferred APN user starts with "ctwap" or
	 * whose extra info matches a WAP name. Errors from the APN query are swallowed, and the
	 * extra-info check still runs.
	 */
	public static boolean isWapCurrent(Context context){

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo ni = cm.getActiveNetworkInfo();		
			
		Cursor c = null;		
		
		if(ni != null && ni.isAvailable()){		
			if(ni.getType() == ConnectivityManager.TYPE_MOBILE){				
				try{					
					c = context.getContentResolver().query(
							PREFERRED_APN_URI, 
							null, 
							null, 
							null, 
							null);				
					
					if (c != null) {			
						c.moveToFirst();				
						String user = c.getString(c.getColumnIndex("user"));				
						if(!TextUtils.isEmpty(user)){					
							if(user.startsWith("ctwap")){						

								return true;					
							}				
						}			
					}		
				}catch(Exception e){			
				}finally{				
					if (c != null) {				
						c.close();	
						c = null;			
					}			
				}		
				String extraInfo = ni.getExtraInfo();		
				if (!TextUtils.isEmpty(extraInfo)) {				
					// Lowercased so that values such as "CMWAP" match the lowercase list.
					extraInfo = extraInfo.toLowerCase();				
					for (int i = WAP_NAME_LIST.length -1; i >= 0; -- i) {					
						if (extraInfo.equals(WAP_NAME_LIST[i]) ) {						
							return true;					
						}				
					}			
				}		
			}		
		}		
		return false;
	}
	public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final String[] WAP_NAME_LIST = new String[] { "cmwap", "3gwap", "uniwap", "cnwap", "ctwap"};
	/**
	 * Prefers the WifiInfo MAC and otherwise keeps the NetworkInfo extra info. If WifiInfo exists
	 * but its MAC is null, the result is "WIFI_CONNECT" even when extra info was set.
	 */
	private String getWifiAddress(NetworkInfo info) {
		

		String mac = info.getExtraInfo();
		WifiManager wifiMgr = (WifiManager) AppContext.getInstance()
				.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr != null) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (wifiInfo != null) {
				mac = wifiInfo.getMacAddress();
			}
		}
		return mac == null ? "WIFI_CONNECT" : mac;
	}
	
	private void set3GState(String address) {
		this.networkConnected = true;
		this.net3G = true;
		this.wifi = false;
		if (lastAddress.equals(TELEPHONE) == false) {
			lastAddress = TELEPHONE;
		}
	}

	private void setWifiState(String address) {
		this.networkConnected = true;
		this.wifi = true;
		this.net3G = false;
		if (address.equals(lastAddress) == false) {
			lastAddress = address;
		}
	}

	private void setDisconnected() {
		this.networkConnected = false;
		this.wifi = false;
		this.net3G = false;
		// Marker for no connection, distinct from a MAC and from TELEPHONE.
		lastAddress = "NONE";
		VpnLooperThread.getSender().setNetworkClass(NETWORK_CLASS_UNKNOWN);
	}
	
	/**
	 * Any connected type other than mobile, such as Ethernet, is reported as "wifi".
	 */
	public static String getCurrentState() {
		ConnectivityManager cm = (ConnectivityManager)AppContext.getInstance().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null) {
			return "disconnected";
		}
		if (networkInfo.isConnected() == false) {
			return "disconnected";
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return "3G";
		}
		return "wifi";
	}
	
	public static boolean isNetworkType2G(){
		int netType = getNetworkClass();
		return (netType == NETWORK_CLASS_2_G);
	}
	
	public static int getNetworkClass(){
		ConnectivityManager connectMgr = (ConnectivityManager) AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr == null){
			return NETWORK_CLASS_UNKNOWN;
		}
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if ( info == null ){
			return NETWORK_CLASS_UNKNOWN;
		}
		// A network still connecting is already classified, so the result can differ from the
		// cached networkConnected flag.
		if (!info.isConnectedOrConnecting()){
			return NETWORK_CLASS_UNKNOWN;
		}
		switch ( info.getType() ){
		case ConnectivityManager.TYPE_WIFI:
			return NETWORK_CLASS_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return getMobileNetworkType(info.getSubtype());
		default:
			LogUtil.w("NetworkInfo.getType() return: " + info.getType());
			return  NETWORK_CLASS_UNKNOWN;
		}
	}
	
	/**
	 * Gives the raw subtype only for a connected or connecting mobile network, and 0 in every
	 * other case.
	 */
	public static int getMobileNetInfoSubType(){
		ConnectivityManager connectMgr = (ConnectivityManager) AppContext.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr == null){
			return 0;
		}
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if ( info == null ){
			return 0;
		}
		if (!info.isConnectedOrConnecting()){
			return 0;
		}
		switch ( info.getType() ){
		case ConnectivityManager.TYPE_WIFI:
			return 0;
		case ConnectivityManager.TYPE_MOBILE:
			return info.getSubtype();
		default:
			return  0;
		}
	}
	
	/**
	 * For example LTE gives 4, HSPAP gives 3 and EDGE gives 2; any subtype not listed is logged
	 * and gives NETWORK_CLASS_UNKNOWN.
	 */
	private static int getMobileNetworkType(int subType) {
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			return NETWORK_CLASS_3_G;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NETWORK_CLASS_4_G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return NETWORK_CLASS_3_G;
		case _NETWORK_TYPE_17:
			return NETWORK_CLASS_3_G;
		case _NETWORK_TYPE_GSM:	// TelephonyManager.NETWORK_TYPE_GSM
			return NETWORK_CLASS_2_G;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		default:
			LogUtil.w("getMobileNetworkType, subType = " + subType);
			return NETWORK_CLASS_UNKNOWN;
		}
	}

	/**
	 * Wi-Fi (1) and unknown (-1) both return false.
	 */
	public static boolean isNetworkMobile(int network_type) {
		return network_type == NETWORK_CLASS_2_G || network_type == NETWORK_CLASS_3_G
				|| network_type == NETWORK_CLASS_4_G;
	}
	
	/**
	 * A network delay label with the class in parentheses, or with no suffix when the class is
	 * unknown.
	 */
	public static String getDelayTypeTitle() {
		String title;
		int type =getCurrentNetworkClass();
		switch (type){
		case NetManager.NETWORK_CLASS_WIFI:
			title = "网络时延(WiFi)";
			break;
		case NetManager.NETWORK_CLASS_2_G:
			title = "网络时延(2G)";
			break;
		case NetManager.NETWORK_CLASS_3_G:
			title = "网络时延(3G)";
			break;
		case NetManager.NETWORK_CLASS_4_G:
			title = "网络时延(4G)";
			break;
		default:
			title = "网络时延";
			break;
		}
		return title;
	}
	
	/**
	 * Connected and Wi-Fi come from the cached flags, while the mobile class is looked up live.
	 */
	public static int getCurrentNetworkClass(){
		int type;
		if ( NetManager.instance.isNetworkConnected() ){
			if (NetManager.instance.isWifi()){
				type = NETWORK_CLASS_WIFI;
			}else {
				type = getNetworkClass();
			}
		}else{
			type = NETWORK_CLASS_UNKNOWN;
		}
		return type;
	}
	
	/**
	 * Calls the hidden setMobileDataEnabled by reflection; any failure is silently ignored, so
	 * callers cannot tell whether it took effect.
	 */
	public static void setMobileDataSwitch(Context context, boolean state) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			method.setAccessible(true);
			method.invoke(cm, state);
			return;
		} catch (Exception e) {
		}
		return;
	}
	
	/**
	 * Returns Unknown if the hidden method cannot be called or returns null.
	 */
	public static OnOffState getMobileDataSwitch(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true);
			Boolean result = (Boolean) method.invoke(cm);
			if (result == null) {
				return OnOffState.Unknown;
			}
			return result.booleanValue() ? OnOffState.On : OnOffState.Off;
		} catch (Exception e) {
		}
		return OnOffState.Unknown;
	}

	/**
	 * Only SIM_STATE_READY counts; absent, locked or unknown SIM states give false.
	 */
	public static boolean simCardEnadble(Context context) {
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(android.content.Context.TELEPHONY_SERVICE);  
        int state = telManager.getSimState();
        return TelephonyManager.SIM_STATE_READY == state;  
	}
	
	/**
	 * Needs an existing hotspot configuration; returns false if there is none or the reflective
	 * call throws.
	 */
	public static boolean switchWifiAP(Context context, boolean state) {
		try {
			WifiConfiguration apConfig = getWifiApConfiguration(context);
			if (apConfig == null) {
				return false;
			}
			WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			Class<?> wifiManagerClassZ = manager.getClass();
			Method method = wifiManagerClassZ.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			if (method == null) {
				return false;
			}
			Boolean result = (Boolean) method.invoke(manager, apConfig, state);
			return result.booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
	/**
	 * Returns null when the hidden getter is missing or throws.
	 */
	public static WifiConfiguration getWifiApConfiguration(Context context) {
		try {
			WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			Method method = manager.getClass().getDeclaredMethod("getWifiApConfiguration");
			if (method != null) {
				return (WifiConfiguration)method.invoke(manager);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public static boolean getWiFiDataSwitch(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			return wifiManager.isWifiEnabled();
	}

	public static int getWiFiSignalPercent(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return 0;
		}
		int level = info.getRssi();
		// Asking for 101 levels yields 0 to 100, used directly as a percentage.
		return WifiManager.calculateSignalLevel(level, 101);

	}
	
	public static boolean switchWifiConnection(Context context, boolean state) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.setWifiEnabled(state);
	}
	
	public static boolean getWifiSwitch(Context context) {
		WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int state = manager.getWifiState();
		// Enabling counts as on, so this can be true before Wi-Fi is usable.
		return (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED);
	}
	
	
	/**
	 * Codes compared with stateWifiAP after the constructor's shift, which maps raw readings of 10
	 * to 14 onto 0 to 4.
	 */
	public static final int WIFI_AP_STATE_FAILED = 4; // WIFI_AP_STATE_FAILED
	public static final int WIFI_AP_STATE_ENABLED = 3; // WIFI_AP_STATE_ENABLED
	public static final int WIFI_AP_STATE_ENABLING = 2; // WIFI_AP_STATE_ENABLING
	public static final int WIFI_AP_STATE_DISABLED = 1; // WIFI_AP_STATE_DISABLED
	public static final int WIFI_AP_STATE_DISABLING = 0; // WIFI_AP_STATE_DISABLING
	public static final int WIFI_AP_STATE_UNKNOWN = -1; // WIFI_AP_STATE_UNKNOWN
	
}
