/*
 * Writes a CachedFile's bytes to a data file and reads them back so the CachedFile can check them.
 * Every I/O failure becomes a false result instead of an exception. Streams are closed in finally
 * blocks, and errors from close are ignored.
 */
package com.dalvolin.husubao.filecache;

import com.dalvolin.husubao.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileCacheHelper {

    public static boolean readAndVerify(CachedFile cachedFile) {
        RandomAccessFile out = null;
        try {
            // The file is opened read-only; a missing file throws, which ends in false.
            out = new RandomAccessFile(buildFilePath(cachedFile.getFilePath()), "r");
            long size = out.length();
            // at most 50 MB
            if (size <= 0 || size > 52428800L) {
                return false;
            }
            // The size test above keeps the length within int range, so this cast cannot truncate,
            // and an empty file never reaches verify.
            byte[] content = new byte[(int)size];
            out.read(content);
            return cachedFile.verify(content);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns true only if getContent gave non-null bytes and both opening and writing succeeded;
     * a failed close does not change the result.
     */
    public static boolean writeContent(CachedFile cachedFile) {
        byte[] content = cachedFile.getContent();
        if (content == null) {
            return false;
        }
        FileOutputStream out = null;
        boolean result = false;
        try {
            out = new FileOutputStream(buildFilePath(cachedFile.getFilePath()));
            out.write(content);
            result = true;
        } catch (IOException ignored) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Both methods resolve the name here, so a CachedFile must return the same getFilePath for a
     * write and a later read to meet.
     */
    private static String buildFilePath(String fileName) {
        return FileUtils.buildFullpathWithDataFile(fileName);
    }

}
