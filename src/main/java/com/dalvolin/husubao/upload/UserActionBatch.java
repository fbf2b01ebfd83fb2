/*
 * Holds a group of user action records, plus the version and channel that an upload sends once for
 * the whole group.
 */
package com.dalvolin.husubao.upload;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 用户行为批（用于一次上传）
 */
class UserActionBatch implements Iterable<UserActionRecord>{

    private final List<UserActionRecord> actions;

    public final String version;

    public final String channel;

    /**
     * Keeps the given list itself, so getActions and iterator expose that same list and later
     * changes to it show through.
     */
    public UserActionBatch(List<UserActionRecord> actions, String version, String channel) {
        this.actions = actions;
        this.version = version;
        this.channel = channel;
    }

    public boolean isEmpty() {
        return this.actions.isEmpty();
    }

    public Collection<UserActionRecord> getActions() {
        return actions;
    }

    @Override
    public Iterator<UserActionRecord> iterator() {
        return this.actions.iterator();
    }

}
