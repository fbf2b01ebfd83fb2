/*
 * Immutable feedback entry with a random UUID, text, contact and creation time, plus a
 * process-wide store of pending entries. create registers each new record in the store at once.
 * The sender turns a record into a proto with toProtoBuilder and removes it from the store once it
 * has been sent. The store also counts records added since the user last viewed the list.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 一条用户反馈。新建的反馈先放入 FeedbackRecordStore，发送成功后移除
 */
public class FeedbackRecord {

    public final UUID uuid;
    public final String content;
    public final String contact;
    public final long time;

    private FeedbackRecord(UUID uuid, String content, String contact, long time) {
        this.uuid = uuid;
        this.content = content;
        this.contact = contact;
        this.time = time;
    }

    public static FeedbackRecord create(String content, String contact) {
        // Registering here means every record made through create stays pending until removeRecord
        // is called.
        FeedbackRecord record = new FeedbackRecord(UUID.randomUUID(), content, contact, System.currentTimeMillis());
        FeedbackRecordStore.INSTANCE.addRecord(record);
        return record;
    }

    public Data.UserFeedback.Builder toProtoBuilder() {
        Data.UserFeedback.Builder builder = Data.UserFeedback.newBuilder();
        // The UUID travels as its two 64-bit halves; the time field is not written.
        builder.getUuidBuilder()
                .setUuidMost(uuid.getMostSignificantBits())
                .setUuidLeast(uuid.getLeastSignificantBits());
        builder.setContent(content);
        builder.setContact(contact);
        // The builder is returned unbuilt so the caller can set further fields.
        return builder;
    }

    /**
     * 反馈记录列表（按加入的先后顺序）
     */
    public static class FeedbackRecordStore {

        public static final FeedbackRecordStore INSTANCE = new FeedbackRecordStore();

        private final List<FeedbackRecord> records = new ArrayList<FeedbackRecord>();

        /**
         * 自上次 markViewed 以来新加入的记录数
         */
        private int unviewed;

        private FeedbackRecordStore() {
        }

        /**
         * @return 是否有尚未被查看过的记录
         */
        public synchronized boolean isAvailable() {
            return unviewed > 0;
        }

        public synchronized List<FeedbackRecord> getRecords() {
            // A copy is returned so callers can iterate without holding the store's lock while
            // records are added or removed.
            return new ArrayList<FeedbackRecord>(records);
        }

        public synchronized void markViewed() {
            unviewed = 0;
        }

        synchronized void addRecord(FeedbackRecord record) {
            // Adding raises the unviewed count. Removal leaves the count unchanged, so a sent
            // record still counts until markViewed.
            records.add(record);
            ++unviewed;
        }

        public synchronized void removeRecord(FeedbackRecord record) {
            // FeedbackRecord does not override equals, so this removes the very instance passed
            // in.
            records.remove(record);
        }
    }
}
