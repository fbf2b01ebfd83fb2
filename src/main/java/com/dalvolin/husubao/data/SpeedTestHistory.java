/*
 * Keeps recent speed test results in a bounded queue alongside a count of all tests recorded, and
 * persists both through FileCacheHelper as a protobuf record list. Each add or clear writes the
 * whole content again via getContent; verify parses stored bytes and, on success, replaces the
 * in-memory state with them. One shared INSTANCE holds this state, and SpeedLevelTable separately
 * grades a speed against per-network thresholds.
 */
package com.dalvolin.husubao.data;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.husubao.filecache.CachedFile;
import com.dalvolin.husubao.filecache.FileCacheHelper;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FixedSizeQueue;

import java.io.Serializable;
import java.util.List;

public class SpeedTestHistory implements CachedFile {

    /**
     * Read once when INSTANCE is built in the static initializer below; it has to stay declared
     * before INSTANCE, and later changes do not resize the queue.
     */
    public static int MAX_HISTORY = 10;
    public static SpeedTestHistory INSTANCE = new SpeedTestHistory();

    public static class SpeedTestRecord implements Serializable{

        private static final long serialVersionUID = -3036921112586850014L;

        public final int speed;
        public final int delay;
        public final int pass;
        public final long time;
        public final NetworkType netType;


        /**
         * Rebuilds a record from its protobuf form; writeTo does the reverse mapping field by
         * field.
         */
        public static SpeedTestRecord fromProto(Data.SpeedTestResultRecord r) {
            return new SpeedTestRecord(
                    r.getTime(),
                    r.getSpeed(),
                    r.getDelay(),
                    r.getPass(),
                    r.getNetType(),
                    r.getNetName());
        }


        public SpeedTestRecord(long time, int speed, int delay, int pass, NetworkType type) {
            this.speed = speed;
            this.delay = delay;
            this.pass = pass;
            this.time = time;
            this.netType = type;
        }


        public SpeedTestRecord(long time, int speed, int delay, int pass, int type, String name) {
            this(time, speed, delay, pass, new NetworkType(type, name));
        }


        /**
         * Needs a non-null netType, whose type code and name go into the proto.
         */
        public void writeTo(Data.SpeedTestResultRecord.Builder b) {
            b.setTime(this.time);
            b.setSpeed(this.speed);
            b.setDelay(this.delay);
            b.setPass(this.pass);
            b.setNetType(this.netType.type);
            b.setNetName(this.netType.name);
        }

    }


    public static class SpeedLevelTable {

        private final SparseArray<int[]> thresholdsByNetType = new SparseArray<int[]>(4);

        public SpeedLevelTable() {
            thresholdsByNetType.append(NetworkType.TYPE_2G, new int[] {
                    5 * 1024, 10 * 1024, 20 * 1024, 40 * 1024, 100 * 1024 });
            thresholdsByNetType.append(NetworkType.TYPE_3G, new int[] {
                    50 * 1024, 100 * 1024, 200 * 1024, 500 * 1024, 1000 * 1024 });
            thresholdsByNetType.append(NetworkType.TYPE_4G, new int[] {
                    50 * 1024, 100 * 1024, 200 * 1024, 500 * 1024, 1000 * 1024, 2500 * 1024 });
            thresholdsByNetType.append(NetworkType.TYPE_WIFI, new int[] {
                    50 * 1024, 100 * 1024, 200 * 1024, 500 * 1024, 1000 * 1024, 2500 * 1024 });
        }


        /**
         * Returns the index of the first threshold above speed, or the array length when speed
         * reaches the top one; a 4G speed of 150 * 1024 is first below 200 * 1024 at index 2, so
         * the level is 2. Network types without a table, such as TYPE_NONE, give -1.
         */
        public int levelOf(int netType, int speed) {
            int[] a = this.thresholdsByNetType.get(netType);
            if (a != null) {
                for (int i = 0; i < a.length; ++i) {
                    if (speed < a[i]) {
                        return i;
                    }
                }
                return a.length;
            }
            return -1;
        }
    }


    private final FixedSizeQueue<SpeedTestRecord> history;
    /**
     * Counts every add since the last clear, so it can exceed the number of kept records.
     */
    private int totalCount;


    private SpeedTestHistory() {
        this.history = new FixedSizeQueue<SpeedTestRecord>(MAX_HISTORY);
    }


    public void clear() {
        this.history.clear();
        this.totalCount = 0;
        FileCacheHelper.writeContent(this);
    }


    public void add(SpeedTestRecord rec) {
        this.history.add(rec);
        ++this.totalCount;
        // Each change is written out at once through the file cache.
        FileCacheHelper.writeContent(this);
    }


    public int getTotalCount() {
        return this.totalCount;
    }


    public int size() {
        return this.history.getCount();
    }


    public SpeedTestRecord get(int index) {
        return this.history.get(index);
    }


    public List<SpeedTestRecord> toList() {
        return this.history.toList();
    }


    // ===== 以下是 CachedFile interface 所支持的接口函数 ========

    @Override
    public String getFilePath() {
        // File name reported to the cache helper for this content.
        return "str.data";
    }


    @Override
    public byte[] getContent() {
        Data.SpeedTestResultRecordList.Builder builder = Data.SpeedTestResultRecordList.newBuilder();
        // The lifetime count is stored next to the kept records so it survives a reload.
        builder.setHisCount(this.totalCount);
        for (int i = 0; i < history.getCount(); ++i) {
            SpeedTestRecord rec = history.get(i);
            rec.writeTo(builder.addListBuilder());
        }
        return builder.build().toByteArray();
    }


    @Override
    public boolean verify(byte[] bytes) {
        // Null or unparsable bytes return false and leave the current state untouched.
        if (bytes == null) {
            return false;
        }
        Data.SpeedTestResultRecordList list;
        try {
            list = Data.SpeedTestResultRecordList.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            return false;
        }
        this.totalCount = list.getHisCount();
        this.history.clear();
        List<Data.SpeedTestResultRecord> aList = list.getListList();
        if (aList != null) {
            for (Data.SpeedTestResultRecord r: aList) {
                this.history.add(SpeedTestRecord.fromProto(r));
            }
        }
        // Keeps the count from falling below the number of restored records; a stored count of 0
        // with 3 records becomes 3.
        if (this.totalCount < this.history.getCount()) {
            this.totalCount = this.history.getCount();
        }
        return true;
    }
}
