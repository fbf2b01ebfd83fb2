/*
 * Buffers user action records in a lock-free concurrent queue, loading them from and saving them
 * to protobuf lists and handing them out in batches for upload. takeBatch drains up to 500
 * records, keeping only the leading run that shares the first record's version and channel, so
 * each batch carries one version and channel pair.
 */
package com.dalvolin.husubao.upload;

import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 行为队列。<br/>
 * 内部存放 {@link UserActionRecord}。提供一定的缓存、批量功能，内部访问无锁设计
 *
 */
class ActionQueue {

    private final ConcurrentLinkedQueue<UserActionRecord> pendingGroups = new ConcurrentLinkedQueue<UserActionRecord>();

    /**
     * 将 protobuf 的列表中的所有元素添加到本队列内
     *
     * @param dataActionList protobuf 的目标列表
     */
    public void addActionList(Data.UserActionList dataActionList) throws Exception {
        int count = dataActionList.getListCount();
        for (int i = 0; i < count; ++i) {
            // If building a record throws, the records offered before it stay queued and the rest
            // of the list is skipped.
            UserActionRecord group = new UserActionRecord(dataActionList.getList(i));
            pendingGroups.offer(group);
        }
    }

    /**
     * 从本队列内取出指定数量的元素，并构建返回结果。
     * 从队列内取出数据的过程中，如果遇到版本信息跟第一条不同的情况，则首先取出的前面的记录，后面的记录送回队列内
     *
     * @param count 所希望取得的记录数（最多 500）
     * @return UserActionBatch；count 不大于 0 时返回 null
     */
    public UserActionBatch takeBatch(final int count) {
        if (count > 0) {
            // Requests above 500 are capped at 500.
            return takeBatch1(count > 500 ? 500 : count);
        } else {
            return null;
        }
    }

    private UserActionBatch takeBatch1(final int count) {
        boolean firstLoaded = false;
        String version = null;
        String channel = null;
        List<UserActionRecord> groups = new ArrayList<UserActionRecord>(count);
        // 从队列里取指定数量，并将版本相同的聚集到一起
        for (int i = 0; i < count; ++i) {
            final UserActionRecord group = pendingGroups.poll();
            if (group == null) {
                break;
            }
            if (!firstLoaded) {
                version = group.version;
                channel = group.channel;
                groups.add(group);
                firstLoaded = true;
            } else {
                if (StringUtils.isStringEqual(version, group.version) && StringUtils.isStringEqual(channel, group.channel)) {
                    groups.add(group);
                } else {
                    // The first mismatching record goes back to the tail, not the head, so it
                    // moves behind anything queued meanwhile; A and B at v1, C at v2, D at v1 with
                    // count 10 yield [A, B] and leave D, C.
                    pendingGroups.offer(group);
                    break;
                }
            }
        }
        // An empty queue still yields a batch, with an empty list and null version and channel.
        return new UserActionBatch(groups, version, channel);
    }

    /**
     * 将本队列内的所有元素，填充到指定的列表里
     *
     * @param builder 目标列表
     */
    public void fillActionList(Data.UserActionList.Builder builder) throws Exception {
        // Copies without removing; iteration over a ConcurrentLinkedQueue is weakly consistent, so
        // records added meanwhile may or may not appear.
        for (UserActionRecord g : pendingGroups) {
            builder.addList(g.toProto(false));
        }
    }

    /**
     * 检查本队列是否为空
     *
     * @return true：本队列为空；false：本队列非空
     */
    public boolean isEmpty() {
        return this.pendingGroups.isEmpty();
    }

    /**
     * 添加一个元素到本队列内
     *
     * @param group 待添加的元素
     * @return true：添加成功；false：添加失败
     */
    public boolean addGroup(UserActionRecord group) {
        return pendingGroups.offer(group);
    }

    /**
     * 将集合内所有元素倒腾到本队列内
     *
     * @param groups 元素集合
     * @return true：倒腾成功；false：倒腾失败
     */
    public boolean addGroups(Collection<UserActionRecord> groups) {
        return this.pendingGroups.addAll(groups);
    }
}
