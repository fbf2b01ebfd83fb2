/*
 * Holds one public, mutable static package name with a default value.
 */
package com.dalvolin.husubao.config;

/**
 * 应用程序全局配置的定义和管理
 */

public class AppConfig {
    public static String appPackageName = "cn.wsds.gamemaster";
}
