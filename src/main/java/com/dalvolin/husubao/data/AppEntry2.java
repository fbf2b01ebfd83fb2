/*
 * Wraps one installed package's ApplicationInfo as an AppInfo, returning its package name and uid
 * directly and loading its label and icon through the PackageManager. It never reports itself as
 * selected.
 */
package com.dalvolin.husubao.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppEntry2 implements AppInfo {
	
	private final PackageManager packageManager;
	private final ApplicationInfo appInfo;
	
	public AppEntry2(ApplicationInfo appInfo, PackageManager packageManager) {
		this.appInfo = appInfo;
		this.packageManager = packageManager;
	}

	@Override
	public String getPackageName() {
		return appInfo.packageName;
	}
	
	public int getUid() {
		return appInfo.uid;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public String getAppLabel() {
		// The label is loaded again on every call; nothing is cached here.
		return appInfo.loadLabel(packageManager).toString();
	}

	@Override
	public Drawable getIcon() {
		return appInfo.loadIcon(packageManager);
	}

}
