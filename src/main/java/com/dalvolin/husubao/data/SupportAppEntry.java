/*
 * One supported-app rule, filled from a comma-separated text line or from a Data.SupportAppInfo
 * protobuf, and written back out with toProto. parse needs at least a package name and a label,
 * and an optional third field turns WebP support on only when it is exactly "2". hasPackageRegex
 * and matchesPackage always return false, so SupportRuleList can match this entry only by its
 * exact package name.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

public class SupportAppEntry implements SupportRuleList.DataItem {

    private String packageName, appLabel;

    private boolean webpSupport;

    @Override
    public boolean parse(String line) {
        // String.split drops trailing empty strings, so "pkg,label," yields only two fields.
        String lineFields[] = line.split(",");
        int length = lineFields.length;
        if (length < 2) {
            return false;
        } else {
            setPackageName(lineFields[0]);
            setAppLabel(lineFields[1]);
            // With only two fields, webpSupport keeps its current value, which is false on a new
            // object. "com.a,App,2" sets true, while "com.a,App,1" or "com.a,App,yes" sets false.
            if (length >= 3) {
                // 第三个字段为"2"时表示支持webp
                if (lineFields[2].equals("2")) {
                    setWebpSupport(true);
                } else {
                    setWebpSupport(false);
                }
            }
            return true;
        }
    }

    @Override
    public boolean hasPackageRegex() {
        return false;
    }

    @Override
    public boolean matchesPackage(String pkg) {
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    public Boolean getWebpSupport() {
        return webpSupport;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setWebpSupport(Boolean webpSupport) {
        this.webpSupport = webpSupport;
    }

    public String getPackage() {
        return packageName;
    }

    public void setPackageName(String pkg) {
        packageName = pkg;
    }

    @Override
    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appName) {
        appLabel = appName;
    }

    public void fromProto(Data.SupportAppInfo pbInfo) {
        setAppLabel(pbInfo.getAppLabel());
        setPackageName(pbInfo.getPackageName());
        setWebpSupport(pbInfo.getWebpSupport());
    }

    public Data.SupportAppInfo toProto() {
        Data.SupportAppInfo.Builder builder = Data.SupportAppInfo.newBuilder();
        builder.setPackageName(packageName);
        builder.setAppLabel(appLabel);
        // false is simply not set on the builder, so only a true flag is written explicitly.
        if(webpSupport)
            builder.setWebpSupport(true);

        return builder.build();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SupportAppInfo [packageName=").append(packageName).append(", appLabel=")
                .append(appLabel).append(", webpSupport=").append(webpSupport).append("]");
        return sb.toString();
    }
}
