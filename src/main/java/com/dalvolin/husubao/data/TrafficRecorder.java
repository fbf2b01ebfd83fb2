/*
 * Singleton that sums saved traffic per uid for uids with no known package, and keeps the sums in
 * a data file as Data.AppTrafficList. start loads the file once external media is mounted, record
 * adds to the in-memory sums, and stop writes them all back. All three methods share the instance
 * lock.
 */
package com.dalvolin.husubao.data;

import android.util.SparseArray;

import com.dalvolin.husubao.DynamicRecerver;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FileUtils;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * 记录找不到包名的 uid 所节省的流量，保存为 Data.AppTrafficList
 */
public class TrafficRecorder {

    public static final TrafficRecorder INSTANCE = new TrafficRecorder();

    private static final String FILE_NAME = ".at.data";

    /**
     * uid → 节省的流量（字节）
     */
    private final SparseArray<Long> spares = new SparseArray<Long>();

    private boolean loaded;

    private TrafficRecorder() {
    }

    /**
     * 载入已保存的记录（只载入一次）
     */
    public synchronized void start() {
        // If media is not mounted, loaded stays false, so a later start tries again.
        if (loaded || !DynamicRecerver.doesMediaMounted()) {
            return;
        }
        loaded = true;
        byte[] bytes = FileUtils.read(FileUtils.buildFullpathWithDataFile(FILE_NAME));
        if (bytes == null) {
            return;
        }
        // A damaged file is skipped silently. loaded is already true, so stop later overwrites the
        // file with the in-memory sums.
        try {
            for (Data.AppTrafficInfo info : Data.AppTrafficList.parseFrom(bytes).getTrafficListList()) {
                // Loaded values are added to whatever record has already summed, so counts made
                // before start are kept. Duplicate uids in the file are summed too.
                spares.put(info.getUid(), spares.get(info.getUid(), 0L) + info.getSpare());
            }
        } catch (InvalidProtocolBufferException ignored) {
        }
    }

    public synchronized void record(int uid, int bytes, int speed) {
        // Zero or negative byte counts are ignored, and speed is not used. Example: a uid holding
        // 1000 holds 1500 after record(uid, 500, speed).
        if (bytes > 0) {
            spares.put(uid, spares.get(uid, 0L) + bytes);
        }
    }

    /**
     * 保存记录。未载入时不写，以免覆盖已有文件
     */
    public synchronized void stop() {
        // Without this check, a stop before any load would replace the saved file with only this
        // session's sums.
        if (!loaded) {
            return;
        }
        Data.AppTrafficList.Builder builder = Data.AppTrafficList.newBuilder();
        // SparseArray keeps its keys sorted, so the file lists uids in ascending order.
        for (int i = 0; i < spares.size(); ++i) {
            builder.addTrafficListBuilder().setUid(spares.keyAt(i)).setSpare(spares.valueAt(i));
        }
        FileUtils.write(FileUtils.buildFullpathWithDataFile(FILE_NAME), builder.build().toByteArray());
    }
}
