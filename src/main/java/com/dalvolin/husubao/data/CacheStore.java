/*
 * Singleton that empties the app's cache directory, deleting each entry through FileUtils.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.utils.FileUtils;

import java.io.File;

/**
 * 应用的缓存目录
 */
public class CacheStore {

    /**
     * The holder class builds the single instance the first time INSTANCE is read.
     */
    public static class Holder {
        public static final CacheStore INSTANCE = new CacheStore();
    }

    private CacheStore() {
    }

    /**
     * 清空缓存目录下的所有内容（目录本身保留）
     */
    public void clear() {
        File[] files = AppContext.getInstance().getCacheDir().listFiles();
        // listFiles returns null when the directory is missing or cannot be read, and then there
        // is nothing to delete.
        if (files != null) {
            for (File f : files) {
                FileUtils.deleteFile(f);
            }
        }
    }
}
