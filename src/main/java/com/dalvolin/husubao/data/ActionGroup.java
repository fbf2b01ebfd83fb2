/*
 * Holds one group's app list together with its id, type and a completeness flag, and lets callers
 * loop over the apps even when no list was given. A null list is normalised in the constructor to
 * size 0 and complete false, and iteration then falls back to an iterator that yields nothing.
 */
package com.dalvolin.husubao.data;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 免流应用组的快照
 */
public class ActionGroup implements Iterable<AccelApp> {

    /**
     * Used when the list is null: hasNext is always false, next always throws
     * NoSuchElementException, and remove does nothing.
     */
    private static class EmptyIterator implements Iterator<AccelApp> {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public AccelApp next() {
            return throwNext();
        }

        public AccelApp throwNext() {
            throw new NoSuchElementException();
        }

        @Override
        public void remove() { }

    }

    /**
     * Shared group with no list, id 0 and type 0, so it has size 0 and is never complete.
     */
    public static final ActionGroup EMPTY = new ActionGroup(null, false, 0, 0);

    /**
     * 本免流组内的应用数目。
     * 当 items 为 null 时，其值为 0
     */
    public final int size;

    /**
     * 本免流组的 ID
     */
    private final int groupId;

    /**
     * 本免流组的类型
     */
    private final int groupType;

    /**
     * 应用列表
     */
    private final List<AccelApp> items;

    /**
     * 指示应用列表是否“完整”。
     * <p>
     * 若应用列表为“完整”，则意味着在记录应用列表的当时，本免流组内的所有应用都在该列表内。
     * 当 items 为 null 时，其值为 false
     */
    public final boolean complete;

    public ActionGroup(List<AccelApp> items, boolean complete, int groupId, int groupType) {
        this.items = items;
        this.groupId = groupId;
        this.groupType = groupType;
        // The size is read once here, so it reflects the list length at the moment the group was
        // built.
        if (items != null) {
            this.complete = complete;
            this.size = items.size();
        } else {
            this.complete = false;
            this.size = 0;
        }
    }

    public int getGroupId() {
        return this.groupId;
    }

    public int getGroupType() {
        return this.groupType;
    }

    @Override
    public Iterator<AccelApp> iterator() {
        return this.items == null ? new EmptyIterator() : this.items.iterator();
    }

    public List<AccelApp> getItems() {
        return this.items;
    }

}
