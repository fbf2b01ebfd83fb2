/*
 * Estimates signal strength in dBm for the current network type. When NetworkType reports type 4,
 * it reads SignalStrengthMonitor and clamps the value to -90..-45. Otherwise it picks fields out
 * of SignalStrength.toString() by position and clamps to -100..-70. A missing or non-numeric field
 * falls back to def_signal, which is then clamped as well.
 */
package com.dalvolin.husubao.utils;

import android.content.Context;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalvolin.husubao.data.NetworkType;
import com.dalvolin.husubao.data.SignalStrengthMonitor;

public class PhoneSignalUtils {
	
	public PhoneSignalUtils(){
	}
	
	public static int getSignal(Context context,SignalStrength signalStrength,int def_signal){
		int strength = -90;
		int type = NetworkType.current().getType();
		if (type == 4) {
			SignalStrengthMonitor.getInstance().refresh();
			strength = SignalStrengthMonitor.getInstance().getSignalStrength();
			if (strength > -45) {
				strength = -45;
			}
			if (strength < -90) {
				strength = -90;
			}
		} else {
			// A null context returns def_signal unclamped, because the phone-type lookup needs the
			// context.
			if(context == null){
				return def_signal;
			}
			String signalInfo = signalStrength.toString();
			// Fields are split on single spaces and chosen by index; if a field is absent,
			// def_signal is used instead.
			String[] params = signalInfo.split(" ");
			int phoneType = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
			// A text in another layout (newer systems) counts as a missing field.
			try {
				if(type == 3){
					if (params.length >= 9 && params[8] != null) {
						// Converts ASU to dBm as 2*ASU - 113, e.g. ASU 15 gives 30 - 113 = -83.
						strength = Integer.parseInt(params[8]) * 2 - 113;
					} else {
						strength = def_signal;
					}
				}else{
					if(phoneType == TelephonyManager.PHONE_TYPE_CDMA){ 
				        // cdmaDbm  
						if (params.length >= 4 && params[3] != null) {
							strength = Integer.parseInt(params[3]);
						} else {
							strength = def_signal;
						}
				    }else if(phoneType== TelephonyManager.PHONE_TYPE_GSM){ 
				    	if (params.length >= 2 && params[1] != null) {
				    		// Same ASU conversion applied to field 1, e.g. ASU 20 gives -73.
				    		strength = Integer.parseInt(params[1]) * 2 - 113;
						} else {
							strength = def_signal;
						}
				    }else{ 
				        // Phone types other than CDMA and GSM use the API getter instead of text
				        // parsing.
				        strength = signalStrength.getGsmSignalStrength() * 2 - 113; 
				    } 
				}
			} catch (NumberFormatException e) {
				strength = def_signal;
			}

			// Clamps the result to -100..-70, e.g. -113 from ASU 0 becomes -100; def_signal values
			// pass through the same clamp.
			if (strength > -70) {
				strength = -70;
			}
			if (strength < -100) {
				strength = -100;
			}
		}
		return strength;
	}

}
