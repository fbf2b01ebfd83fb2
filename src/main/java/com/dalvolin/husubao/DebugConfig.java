/*
 * Holds one compile-time debug flag, which is currently switched off.
 */
package com.dalvolin.husubao;

public final class DebugConfig {

	// 调试开关
	public static final boolean DEBUG = false;
}
