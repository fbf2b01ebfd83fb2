/*
 * Packs the app's log file together with device details into a gzip-compressed protobuf DebugInfo
 * message. buildCompressedLog reads the file through readFileLimited, wraps the bytes with
 * buildDebugInfo, then gzips the serialized message in memory. It returns null when the file is
 * missing, not a regular file, over the size limit, unreadable, or fails to compress.
 */
package com.dalvolin.husubao.data;

import android.os.Build;

import com.google.protobuf.ByteString;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 错误日志收集类
 * <ul>
 * 在压缩之前会收集一系列设备信息，包括:
 * <li>手机型号
 * <li>Android版本
 * <li>IMSI
 * <li>错误日志
 * </ul>
 *
 */
public class ErrorLogCollector
{
    static public byte[] buildCompressedLog() {
        byte[] result = null;
        // Files longer than 5242880 bytes (5 MiB) are skipped whole, giving null rather than a
        // truncated log.
        byte[] errorLog = readFileLimited(new File(FileUtils.getLogFileFullName()), 5242880);
        if (errorLog != null) {
            byte[] debugInfo = buildDebugInfo(errorLog);
            try {
                // The uncompressed message length is only a starting capacity; the buffer grows if
                // needed.
                ByteArrayOutputStream baos = new ByteArrayOutputStream(debugInfo.length);
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
                try {
                    gzipOutputStream.write(debugInfo);
                } finally {
                    // Closing finishes the gzip stream and writes its trailer, so toByteArray must
                    // come after close or the output would be incomplete.
                    gzipOutputStream.close();
                }
                result = baos.toByteArray();
            } catch (Exception ex) {
                result = null;
            }
        }
        return result;
    }

    static private byte[] readFileLimited(File file, int maxLength) {
        byte[] result = null;
        if (file.exists() && file.isFile()) {
            long length = file.length();
            if (length <= maxLength) {
                try {
                    InputStream inputStream = new FileInputStream(file);
                    try {
                        // The cast cannot overflow because length was just checked to be at most
                        // maxLength, an int.
                        int len = (int) length;
                        result = new byte[len];
                        int off = 0;
                        int n;
                        // read may return fewer bytes than asked for, so off advances until len
                        // bytes are in or read returns 0 or -1.
                        while (off < len && (n = inputStream.read(result, off, len - off)) > 0) {
                            off += n;
                        }
                    } finally {
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    result = null;
                }
            }
        }
        return result;
    }

    static private byte[] buildDebugInfo(byte[] errorLog) {
        Data.DebugInfo.Builder builder = Data.DebugInfo.newBuilder();
        builder.setUserId(Utils.getIMSI());
        builder.setModel(Build.MODEL);
        builder.setSdk(Build.VERSION.SDK_INT);
        builder.setOsVersion(Build.VERSION.RELEASE);
        builder.setErrorLog(ByteString.copyFrom(errorLog));
        return builder.build().toByteArray();
    }

}
