package com.dalvolin.husubao.data;

import android.graphics.drawable.Drawable;

/**
 * 应用信息
 *
 */
public interface AppInfo
{

	/**
	 * 包名
	 */
	String getPackageName();

	/**
	 * 应用名称
	 */
	String getAppLabel();

	/**
	 * 是否选中
	 */
	boolean isSelected();

	/**
	 * 应用图标
	 */
	Drawable getIcon();

}
