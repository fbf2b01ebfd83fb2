/*
 * List of per-app saved traffic for a month; each entry holds this month's saving and the total
 * saving. It is filled from Data.AppSparedList by fromProto or through add. sort orders it by
 * monthly saving, it is iterated for display, and writeToBuilder writes it back.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 一个月内各应用节省流量的列表
 */
public class SparedAppList implements Iterable<SparedAppList.SparedApp> {

    /**
     * 单个应用节省的流量
     */
    public static class SparedApp {

        public final String packageName;

        /**
         * 当月节省流量
         */
        public final long spared;

        /**
         * 累计节省流量
         */
        public final long sparedTotal;

        public SparedApp(String packageName, long spared, long sparedTotal) {
            this.packageName = packageName;
            this.spared = spared;
            this.sparedTotal = sparedTotal;
        }
    }

    private final ArrayList<SparedApp> items;

    public SparedAppList(int capacity) {
        this.items = new ArrayList<SparedApp>(capacity);
    }

    public void add(SparedApp app) {
        this.items.add(app);
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    /**
     * 按当月节省流量从大到小排序
     */
    public void sort() {
        // Collections.sort is stable, so apps with equal saving keep their prior order.
        Collections.sort(this.items, new Comparator<SparedApp>() {
            @Override
            public int compare(SparedApp lhs, SparedApp rhs) {
                // Comparing instead of subtracting avoids long overflow and a cast to int.
                // Example: spared values 300 and 100 give -1, so 300 comes first.
                return lhs.spared < rhs.spared ? 1 : (lhs.spared > rhs.spared ? -1 : 0);
            }
        });
    }

    @Override
    public Iterator<SparedApp> iterator() {
        return this.items.iterator();
    }

    public static SparedAppList fromProto(Data.AppSparedList proto) {
        // The proto's item count presizes the list.
        SparedAppList ret = new SparedAppList(proto.getItemCount());
        for (Data.AppSpared item : proto.getItemList()) {
            ret.add(new SparedApp(item.getPackageName(), item.getSpared(), item.getSparedTotal()));
        }
        return ret;
    }

    public void writeToBuilder(Data.AppSparedList.Builder builder) {
        // Items are appended to whatever the builder already holds; nothing is cleared first.
        for (SparedApp app : this.items) {
            builder.addItemBuilder()
                    .setPackageName(app.packageName)
                    .setSpared(app.spared)
                    .setSparedTotal(app.sparedTotal);
        }
    }
}
