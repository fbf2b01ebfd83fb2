/*
 * App entry that adds an image compression level, a user-chosen flag, a matching rule, speed and
 * sort order to AccelApp. It is built from and turned back into Data.AppInfo. Only package name,
 * label, traffic, frequency, compression and the user-chosen flag make that round trip; rule,
 * speed and sortOrder live only in memory.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

/**
 * 可加速（省流量）的应用
 */
public class AppEntry extends AccelApp {

    private SupportAppEntry rule;
    /**
     * 图片压缩等级
     */
    private int compress;
    /**
     * 压缩等级是否由用户指定（是则不受统一设置影响）
     */
    private boolean userDefined;
    private int speed;
    private int sortOrder;

    public AppEntry() {
    }

    /**
     * Copies the stored fields; rule, speed and sortOrder keep their defaults until set.
     */
    public AppEntry(Data.AppInfo info) {
        packageName = info.getPackageName();
        appLabel = info.getApplabel();
        useTraffic = info.getUseTraffic();
        useFrequency = info.getUseFrequency();
        compress = info.getImageQuality();
        userDefined = info.getChangedImageQuality();
    }

    /**
     * packageName 不能为 null；appLabel 为 null 时不写入
     */
    public Data.AppInfo toAppInfo() {
        Data.AppInfo.Builder builder = Data.AppInfo.newBuilder();
        // Protobuf builder setters refuse null, so a null packageName throws here; that is why the
        // label gets the check below.
        builder.setPackageName(packageName);
        if (appLabel != null) {
            builder.setApplabel(appLabel);
        }
        builder.setUseTraffic(useTraffic);
        builder.setUseFrequency(useFrequency);
        builder.setImageQuality(compress);
        builder.setChangedImageQuality(userDefined);
        return builder.build();
    }

    public SupportAppEntry getRule() {
        return rule;
    }

    public void setRule(SupportAppEntry rule) {
        this.rule = rule;
    }

    /**
     * setCompress and setCompressLevel both write the same compress field.
     */
    public void setCompress(int compress) {
        this.compress = compress;
    }

    public void setCompressLevel(int level) {
        this.compress = level;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSortOrder() {
        return sortOrder;
    }
}
