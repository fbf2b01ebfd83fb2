/*
 * Thin wrappers over android.util.Log that log only while DEBUG is on, under one fixed tag except
 * for the two-argument d. It also keeps a thread-safe FIFO queue: any thread can add log strings
 * and another can take them out one at a time.
 */
package com.dalvolin.husubao.utils;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class LogUtil {
	public static final boolean DEBUG = true;
	public static final String TAG = "HuDalvoLin";

	public static void v(String msg) {
		if (DEBUG) {
			Log.v(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void d(String tag,String msg) {
		if (DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}
	
	/////log_container////
	/**
	 * 日志容器。
	 */
	private static final ConcurrentLinkedQueue<String> log_container_ = new ConcurrentLinkedQueue<String>();
	
	/**
	 * 添加一条日志
	 * 
	 * @param log 日志
	 */
	public static void addLog(String log){
		log_container_.add(log);
	}

	/**
	 * 取出一条日志
	 * 
	 * @return 取走的日志
	 */
	public static String takeLog(){
		// Returns null when the queue is empty.
		return log_container_.poll();
	}
}
