/*
 * Detects a rooted device by probing for Superuser.apk and su binaries and caches the answer; it
 * also runs shell commands inside an su process. execAsRoot judges success only from the merged
 * output text, never from the exit code.
 */
package com.dalvolin.husubao.repair;

import com.dalvolin.husubao.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootChecker {

    /**
     * Directories probed in order for an su binary; the first hit ends the search.
     */
    private static final String[] suSearchPaths = new String[]{
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/"
    };

    /**
     * 执行一个命令，在执行一个命令时，自动带上 su 参数
     *
     * @param command 待执行的命令
     */
    public static boolean execAsRoot(String command) {
        Process process = null;
        boolean success = true;
        try {
            // Any output line containing either phrase, in any letter case, marks the run as
            // failed, even if later lines look fine.
            Pattern pattern = Pattern.compile("(permission denied)|(not found)", Pattern.CASE_INSENSITIVE);
            ProcessBuilder builder = new ProcessBuilder("su");
            // Merging stderr into stdout lets the single reader below see error messages such as
            // permission denials.
            builder.redirectErrorStream(true);
            process = builder.start();
            PrintWriter writer = new PrintWriter(process.getOutputStream(), true);
            writer.println(command);
            // The trailing exit ends the su shell, so its output stream closes and the read loop
            // can finish.
            writer.println("exit");
            writer.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                LogUtil.d(line);
                Matcher m = pattern.matcher(line);
                if (m != null && m.find()) {
                    success = false;
                }
            }
        } catch (IOException e) {
            // A failure to start su or to read its output counts as failure.
            e.printStackTrace();
            success = false;
        } finally {
            if (process != null) {
                // Destroyed in every case, so no su process outlives the call.
                process.destroy();
            }
        }
        return success;
    }

    private static boolean fileExists(String name) {
        try {
            File file = new File(name);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查当前手机是否是已经 ROOT 过的
     */
    public static boolean isRooted() {
        // Computed once per process; both true and false are cached, so an su installed later is
        // not noticed.
        if (rootCached == null) {
            rootCached = fileExists("/system/app/Superuser.apk");
            if (!rootCached) {
                for (String path : suSearchPaths) {
                    if (fileExists(path + "su")) {
                        rootCached = true;
                        break;
                    }
                }
            }
        }
        return rootCached;
    }

    /**
     * Null means the device has not been probed yet.
     */
    private static Boolean rootCached = null;

}
