/*
 * Singleton store for recent repair records, held in a fixed-size queue sized by MAX_RECORDS, plus
 * a cumulative count that keeps growing whatever the queue keeps. As a CachedFile, verify loads
 * stored bytes into memory and getContent serializes the current state back to protobuf; add and
 * clear write the whole store through FileCacheHelper at once.
 */
package com.dalvolin.husubao.ui.netrepair;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.husubao.filecache.CachedFile;
import com.dalvolin.husubao.filecache.FileCacheHelper;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FixedSizeQueue;

import java.util.List;

/**
 * 网络修复记录，负责存储和读取记录信息
 *
 */
public class NetRepairRecordStore implements CachedFile {

    public final static int MAX_RECORDS = 10; // 最多保存的记录条数
    public static NetRepairRecordStore INSTANCE = new NetRepairRecordStore();

    private final FixedSizeQueue<NetRepairRecord> records = new FixedSizeQueue<>(MAX_RECORDS);
    /**
     * Total repairs added since the last clear; after 15 adds it is 15 regardless of how many
     * entries the queue keeps.
     */
    private int hisCount;

    private NetRepairRecordStore() {}

    @Override
    public boolean verify(byte[] content) {
        // Null content or a parse failure returns false and leaves the current state untouched,
        // because fields change only after parseFrom succeeds.
        if (content != null) {
            try {
                Data.NetRepairRecordList list = Data.NetRepairRecordList.parseFrom(content);
                this.hisCount = list.getHisCount();
                this.records.clear();
                for (Data.NetRepairRecord item : list.getListList()) {
                    this.records.add(NetRepairRecord.fromProto(item));
                }
                // The total is raised to at least the number of loaded records, e.g. a stored
                // count of 3 with 5 entries becomes 5.
                if (hisCount < this.records.getCount()) {
                    hisCount = this.records.getCount();
                }
                return true;
            } catch (InvalidProtocolBufferException e) {
            }
        }
        return false;
    }

    @Override
    public byte[] getContent() {
        Data.NetRepairRecordList.Builder builder = Data.NetRepairRecordList.newBuilder();
        builder.setHisCount(this.hisCount);
        // Entries are written in queue index order, so verify restores them in the same order.
        for (int i = 0; i < this.records.getCount(); ++i) {
            Data.NetRepairRecord.Builder it = builder.addListBuilder();
            this.records.get(i).fillBuilder(it);
        }
        return builder.build().toByteArray();
    }

    @Override
    public String getFilePath() {
        // Name under which FileCacheHelper stores this content.
        return "nrh.data";
    }

    public void clear() {
        records.clear();
        hisCount = 0;
        // 缓存起来
        FileCacheHelper.writeContent(this);
    }

    public void add(final NetRepairRecord rec) {
        // Each add both queues the record and raises the total, then the whole store is written
        // again.
        this.records.add(rec);
        ++this.hisCount;
        // 缓存起来
        FileCacheHelper.writeContent(this);
    }

    /**
     * @return 记录列表
     */
    public List<NetRepairRecord> toList() {
        return this.records.toList();
    }

    /**
     * @return 累计次数
     */
    public int getCount() {
        return this.hisCount;
    }
}
