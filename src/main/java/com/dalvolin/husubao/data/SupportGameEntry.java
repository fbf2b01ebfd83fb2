/*
 * Supported-game rule holding a package name, label, port and an optional package-name regex,
 * loaded from a comma-separated line or from a Data.SupportGameInfo protobuf. Both loaders end in
 * compilePattern, which keeps pattern in step with packageRegex: a missing, empty or uncompilable
 * regex leaves pattern null, and hasPackageRegex reports exactly that. matchesPackage succeeds
 * when the regex is found anywhere in a name, while matchesWholePackage requires the whole name to
 * match.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupportGameEntry implements SupportRuleList.DataItem {

    private String packageName, appLabel, port, packageRegex;
    private Pattern pattern;

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean parse(String line) {
        // Needs name, label and port. A fourth field is taken as the regex and any later fields
        // are ignored, so a regex containing a comma is cut at that comma.
        String lineFields[] = line.split(",");
        if (lineFields.length < 3) {
            return false;
        }
        setPackageName(lineFields[0]);
        setAppLabel(lineFields[1]);
        setPort(lineFields[2]);
        if (lineFields.length >= 4) {
            packageRegex = lineFields[3];
        } else {
            packageRegex = null;
        }
        // Must run after packageRegex is set, including when it is reset to null. Otherwise a
        // pattern from an earlier parse would stay active.
        compilePattern();
        return true;
    }

    @Override
    public boolean hasPackageRegex() {
        return pattern != null;
    }

    @Override
    public boolean matchesPackage(String packageName) {
        if (pattern != null) {
            Matcher matcher = pattern.matcher(packageName);
            // find() accepts a match anywhere: pattern "game" accepts "com.game.x" here, but
            // matchesWholePackage rejects it.
            return matcher != null && matcher.find();
        }
        return false;
    }

    private boolean hasValidRegex() {
        return packageRegex != null && packageRegex.length() > 0;
    }

    private void compilePattern() {
        if (hasValidRegex()) {
            try {
                // An invalid regex falls through to a null pattern without failing parse, so the
                // entry is still accepted and can then match only by exact name.
                pattern = Pattern.compile(packageRegex);
                return;
            } catch (Exception e) {
                // 正则表达式有错
            }
        }
        pattern = null;
    }

    public String getPackage() {
        return packageName;
    }

    private void setPackageName(String pkg) {
        packageName = pkg;
    }

    @Override
    public String getAppLabel() {
        return appLabel;
    }

    private void setAppLabel(String appName) {
        appLabel = appName;
    }

    public String getPort() {
        return port;
    }

    private void setPort(String port) {
        this.port = port;
    }

    public void fromProto(Data.SupportGameInfo pb) {
        packageName = pb.getPackageName();
        appLabel = pb.getAppLabel();
        port = pb.getPort();

        if (pb.hasPackageNameRegex()) {
            packageRegex = pb.getPackageNameRegex();
        } else {
            packageRegex = null;
        }

        compilePattern();
    }

    public Data.SupportGameInfo toProto() {
        Data.SupportGameInfo.Builder builder = Data.SupportGameInfo.newBuilder();
        builder.setPackageName(packageName);
        builder.setAppLabel(appLabel);
        builder.setPort(port);
        // Only a non-empty regex is written out. A regex that failed to compile is still written
        // if it is non-empty.
        if (hasValidRegex()) {
            builder.setPackageNameRegex(packageRegex);
        }
        return builder.build();
    }

    public boolean matchesWholePackage(String packageName) {
        if (pattern != null) {
            Matcher matcher = pattern.matcher(packageName);
            if (matcher != null) {
                return matcher.matches();
            }
        }
        return false;
    }

}
