/*
 * Collects Releasable objects in a set and releases them together, optionally sparing some.
 * Releasing does not unregister anything, so the group can be released again and again, and each
 * member must accept being used after release.
 */
package com.dalvolin.husubao.resource;

import com.dalvolin.husubao.CapacityHashSet;

import java.util.Set;

/**
 * 一组可以释放的资源组合起来，便于管理
 */
public class ReleaseGroup {

    private final Set<Releasable> releasables;

    public ReleaseGroup() {
        this.releasables = new CapacityHashSet<Releasable>();
    }

    public ReleaseGroup(int capacity) {
        this.releasables = new CapacityHashSet<Releasable>(capacity);
    }

    /**
     * 释放除了except以外的所有已注册的Releasable
     */
    public void releaseExcept(Set<Releasable> except) {
        // A null or empty exclusion set releases every registered member.
        if (except == null || except.isEmpty()) {
            for (Releasable r: this.releasables) {
                r.release();
            }
        } else {
            for (Releasable r: this.releasables) {
                if (!except.contains(r)) {
                    r.release();
                }
            }
        }
    }

    public void register(Releasable r) {
        // Because the collection is a set, registering an equal object again adds nothing.
        this.releasables.add(r);
    }
}
