/*
 * Keeps per-app and per-day traffic totals in memory, stores them as a protobuf SparedFlow in one
 * data file, and archives each finished month to its own file. addFlow adds bytes to today's day
 * entry, the app's entry and the running total, then flushes after a month change or once more
 * than 500 KiB are unsaved. rollOver compares the stored month key with the current month; on a
 * change it builds a MonthlyReport, archives the old month's days and zeroes the monthly counters.
 * Writes wait until ensureLoaded has merged the existing file.
 */
package com.dalvolin.husubao.data;

import android.util.SparseArray;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.husubao.DynamicRecerver;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.upload.UserActionManager;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 流量统计类。<br/>
 * 能存取流量统计信息，并能自动累计。当内容发生变化时，安排文件写入。<br/>
 * 简单起见，内在的累计单位使用 String 类型的 packName。
 *
 */
public class FlowStore implements Iterable<Map.Entry<String, FlowStore.AppFlow>> {

    /**
     * 保存在一个 App 的流量信息
     */
    public static class AppFlow {

        private long total;      // 累计流量
        private long monthly;   // 当月流量


        public long getTotal() {
            return total;
        }


        public long getMonthly() {
            return monthly;
        }


        public AppFlow(long total, long monthly) {
            super();
            this.total = total;
            this.monthly = monthly;
        }

        /**
         * 增加流量
         *
         * @param value 增加的流量数
         */
        public void addFlow(int value) {
            // The int amount is widened into both long counters, so totals can grow past the int
            // range.
            this.total += value;
            this.monthly += value;
        }

        /**
         * 清空月流量
         */
        public void resetMonthly() {
            this.monthly = 0;
        }
    }


    /**
     * App 的流量信息记录
     */
    public static class AppFlowItem {

        /**
         * Immutable copy of one app's counters, produced by getAppList so callers do not hold the
         * live AppFlow.
         */
        public final String name;
        public final long monthFlow;
        public final long totalFlow;

        public AppFlowItem(String name, long monthFlow, long totalFlow) {
            this.name = name;
            this.monthFlow = monthFlow;
            this.totalFlow = totalFlow;
        }
    }

    /**
     * Suffix handed to FileUtils to build the path of the main store file; archived months use
     * buildMonthFileName instead.
     */
    private static final String FILE_SUFFIX = ".sf.data";

    // 文件中保存的是一个 Data.SparedFlow 的二进制表示

    /**
     * AppFlow 的 Map。键为 App 的 packName
     */
    private final HashMap<String, AppFlow> appFlows = new HashMap<String, AppFlow>();

    /**
     * 每日总流量的表。
     * <p>
     * 其键为 {@link CalendarUtils} 所用的日索引
     */
    private final SparseArray<Long> dayFlows = new SparseArray<Long>();

    /**
     * 整个流量总的累计量
     */
    private long totalFlow;

    /**
     * 已经被写入到文件里的流量总的累计量。该值用于判断是否要刷新（直接写文件）
     */
    private long savedFlow;

    /**
     * 本月内整个流量使用量的缓存。
     * 当为负数时，意味着需要重新计算
     */
    private long monthTotalCache = -1;

    /**
     * 本次流量记录，所对应的当前月份。<br/>
     * 其值的结构如下：<br/>
     * <li>bit 0~3 — 月份（1~12）
     * <li>bit 4~18 — 年
     */
    private int currentMonth;

    /**
     * 本对象的内容是否已经加载到，只有当其值为 true 时，才能写入文件。
     * 目的是避免，因为异常问题，而错误地清空已有文件的内容
     */
    private boolean loaded;

    /**
     * 对象的内容是否已经过期（相对于上次写入）
     */
    private boolean dirty;

    protected FlowStore() {
    }


    /**
     * Returns a store whose addFlow, flush and ensureLoaded do nothing; loadMonth uses it to hold
     * archived data that is never written back.
     */
    public static FlowStore createNoOp() {
        return new NoOpFlowStore();
    }


    /**
     * 返回总的累计流量
     *
     * @return 流量值，单位：bytes
     */
    public long getTotalFlow() {
        return this.totalFlow;
    }


    /**
     * Merges a parsed SparedFlow into this store: apps replace entries with the same package name,
     * days are put by day index, and each day's flow is added to totalFlow, which is not reset
     * first, so the running total is rebuilt from the days alone.
     */
    private void restore(Data.SparedFlow sparedFlows) {
        final int appListCount = sparedFlows.getAppListCount();
        for (int i = 0; i < appListCount; ++i) {
            Data.SparedFlow.App e = sparedFlows.getAppList(i);
            this.appFlows.put(e.getPackageName(), new AppFlow(e.getFlowTotal(), e.getFlowThisMonth()));
        }

        {
            final int dayListCount = sparedFlows.getDayListCount();
            for (int i = 0; i < dayListCount; ++i) {
                Data.SparedFlow.Day d = sparedFlows.getDayList(i);
                this.dayFlows.put(d.getDay(), d.getFlow());
                this.totalFlow += d.getFlow();
            }
        }

        // A file without year and month packs to key 0; the month is then taken from the newest
        // stored day, or from the current date when no days exist.
        this.currentMonth = packMonthKey(sparedFlows.getYear(), sparedFlows.getMonth());
        if (currentMonth == 0) {
            currentMonth = defaultMonthKey();
        }
    }


    /**
     * Apps whose total and monthly counters are both zero or less are left out of the file; one
     * builder is cleared and reused per entry.
     */
    private void writeApps(Data.SparedFlow.Builder outBuilder) {
        Data.SparedFlow.App.Builder appBuilder = Data.SparedFlow.App.newBuilder();
        for (Map.Entry<String, AppFlow> entry : this.appFlows.entrySet()) {
            AppFlow flow = entry.getValue();
            if (flow.getTotal() > 0 || flow.getMonthly() > 0) {
                appBuilder.clear();
                appBuilder.setPackageName(entry.getKey());
                appBuilder.setFlowThisMonth(flow.getMonthly());
                appBuilder.setFlowTotal(flow.getTotal());
                outBuilder.addAppList(appBuilder.build());
            }
        }
    }


    /**
     * Assembles the full SparedFlow: all apps, the days chosen by writeDays for the given bounds,
     * and the year and month unpacked from currentMonth.
     */
    private Data.SparedFlow buildSpareFlow(final int fromDay, final int toDay) {
        Data.SparedFlow.Builder builder = Data.SparedFlow.newBuilder();
        writeApps(builder);
        writeDays(builder, fromDay, toDay);
        builder.setYear(yearOf(this.currentMonth));
        builder.setMonth(monthOf(this.currentMonth));
        return builder.build();
    }


    /**
     * Copies the slice of dayFlows chosen by fromDay and toDay into outData, skipping days with
     * zero flow. Example with stored days 10, 12, 15: fromDay 11 misses, indexOfKey gives ~1,
     * flipping gives index 1, so output starts at day 12; toDay 14 misses the same way and gives
     * end index 2, so only day 12 is written.
     */
    private void writeDays(final Data.SparedFlow.Builder outData, final int fromDay, final int toDay) {
        if (this.dayFlows.size() == 0 || fromDay >= toDay) {
            return;
        }
        int i1 = 0;
        // A fromDay of 0 or less, or at or before the first stored day, starts from index 0; flush
        // passes -1 for this reason.
        if (fromDay > 0 && fromDay > this.dayFlows.keyAt(0)) {
            int t = this.dayFlows.indexOfKey(fromDay);
            if (t >= 0) {
                i1 = t;
            } else {
                // A negative indexOfKey result is read as the bitwise complement of the insertion
                // point, so XOR with all ones gives the index of the first day after fromDay; an
                // index past the end means there is nothing to write.
                i1 = t ^ 0xFFFFFFFF;
                if (i1 >= this.dayFlows.size()) {
                    return;
                }
            }
        }

        int i2;
        // Integer.MAX_VALUE, or a toDay at or beyond the last stored day, takes the range to the
        // end of the array.
        if (toDay == Integer.MAX_VALUE || toDay >= this.dayFlows.keyAt(this.dayFlows.size() - 1)) {
            i2 = this.dayFlows.size();
        } else {
            i2 = this.dayFlows.indexOfKey(toDay);
            if (i2 < 0) {
                i2 ^= 0xFFFFFFFF;
            }
        }

        if (i1 >= i2) {
            return;
        }

        Data.SparedFlow.Day.Builder b = Data.SparedFlow.Day.newBuilder();

        for (int i = i1; i < i2; ++i) {
            if (dayFlows.valueAt(i) > 0) {
                b.clear();
                b.setDay(dayFlows.keyAt(i));
                b.setFlow(dayFlows.valueAt(i));
                outData.addDayList(b.build());
            }
        }
    }


    /**
     * Reads the whole file into memory, returning null when it is missing, not a regular file,
     * empty, at least 0x3FFFFFFF bytes long, or when any exception occurs.
     */
    private static byte[] readFile(File f) {
        try {
            if (f != null && f.isFile() && f.exists()) {
                long fileSize = f.length();
                if (fileSize > 0 && fileSize < 0x3FFFFFFF) {
                    byte[] bytes = new byte[Long.valueOf(fileSize).intValue()];
                    FileInputStream stream = new FileInputStream(f);
                    try {
                        stream.read(bytes);
                    } finally {
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    return bytes;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }


    /**
     * Returns true whenever external media is reported mounted, even if the file is absent, empty
     * or cannot be parsed, so the store then counts as loaded; it returns false only when media is
     * not mounted.
     */
    private boolean loadFrom(File file) {
        if (DynamicRecerver.doesMediaMounted()) {
            byte[] data = readFile(file);
            if (data != null) {
                try {
                    Data.SparedFlow sparedFlow = Data.SparedFlow.parseFrom(data);
                    restore(sparedFlow);
                } catch (InvalidProtocolBufferException ignored) {
                }
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * 确保所有数据已经被从文件加载。
     *
     * @return true：已加载；false：加载失败
     */
    public boolean ensureLoaded() {
        // Loading is retried on every call until it succeeds; after that loaded stays true, so
        // restore runs at most once through this path.
        if (! loaded) {
            loaded = loadFrom(getFile());
        }
        return loaded;
    }

    private static String getFilePath() {
        return FileUtils.buildFullpathWithDataFile(FILE_SUFFIX);
    }


    private static File getFile() {
        return new File(getFilePath());
    }


    /**
     * Reads an archive written by saveMonth into a no-op store, so the result answers queries but
     * ignores addFlow and flush; null means the file is missing, empty or unparsable.
     */
    public static FlowStore loadMonth(int year, int month) {
        final byte[] bytes = FileUtils.read(buildMonthFileName(year, month));
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            Data.SparedFlow sparedFlow = Data.SparedFlow.parseFrom(bytes);
            FlowStore ret = createNoOp();
            ret.restore(sparedFlow);
            return ret;
        } catch (InvalidProtocolBufferException ignored) {
        }
        return null;
    }


    /**
     * The month of the newest stored day, or the current month when no days are stored.
     */
    private int defaultMonthKey() {
        return (this.dayFlows.size() > 0)
                ? monthKeyOf(CalendarUtils.calendarFromDays(this.dayFlows.keyAt(this.dayFlows.size() - 1)))
                : monthKeyOf(Calendar.getInstance());
    }

    /**
     * 对该统计对象进行刷新。<br/>
     * <li>如果过期则写入到文件
     * <li>跨月则进行一些处理，同时构造一个 monthly summary 返回
     *
     * @return 跨月时生成的月摘要，否则为 null
     */
    public MonthlyReport flush() {
        // rollOver runs first so a month change is archived and the counters reset before the
        // current state is written.
        MonthlyReport ret = rollOver();
        // Nothing is written until the existing file has been merged, which keeps an unloaded
        // store from replacing saved data with partial counts.
        if (dirty && (loaded || ensureLoaded())) {
            String filePath = getFilePath();
            // -1 and Integer.MAX_VALUE select every stored day.
            byte[] content = buildSpareFlow(-1, Integer.MAX_VALUE).toByteArray();
            if (FileUtils.write(filePath, content)) {
                dirty = false;
                // Recording the saved total restarts the 500 KiB threshold checked in addFlow.
                this.savedFlow = this.totalFlow;
            } else {
                // On a failed write the store stays dirty, so the next flush tries again; error
                // code 9 is logged with the current total.
                UserActionManager.INSTANCE.recordErrorMessage(9, String.valueOf(this.totalFlow));
            }
        }
        return ret;
    }

    private static String buildMonthFileName(int year, int month) {
        // The archive name is the data directory followed by a four-digit year and a two-digit
        // month, both zero padded; year 7, month 3 gives 000703.his.flow.
        return String.format("%s%04d%02d.his.flow", FileUtils.getDataFileDirectory(), year, month);
    }


    /**
     * Archives the days of the month packed in monthKey, from the first day of that month up to
     * the first day of the next; monthOf is 1-based while Calendar.MONTH is 0-based, hence the -1.
     */
    private boolean saveMonth(int monthKey) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, yearOf(monthKey));
        c.set(Calendar.MONTH, monthOf(monthKey) - 1);
        int from = CalendarUtils.dayFrom_CalendarLocal(c);
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        int to = CalendarUtils.dayFrom_CalendarLocal(c);
        Data.SparedFlow sf = buildSpareFlow(from, to);
        return FileUtils.write(buildMonthFileName(yearOf(monthKey), monthOf(monthKey)), sf.toByteArray(), true);
    }


    /**
     * Snapshots every app's monthly and total counters, zero ones included, into a MonthlyReport;
     * it has to run before resetMonthly clears the monthly values.
     */
    private MonthlyReport buildSummary(int year, int month, long monthFlow) {
        SparedAppList sparedAppList = new SparedAppList(this.appFlows.size());
        for (Map.Entry<String, AppFlow> entry: appFlows.entrySet()) {
            AppFlow e = entry.getValue();
            sparedAppList.add(new SparedAppList.SparedApp(entry.getKey(), e.getMonthly(), e.getTotal()));
        }
        return new MonthlyReport(year, month, monthFlow, sparedAppList);
    }


    /**
     * 想办法跨月。在添加流量、刷新的前提下，要首先进入此函数
     *
     * @return 生成的月摘要。如果没有跨月，则本函数返回null
     */
    private MonthlyReport rollOver() {
        final int nowMonth = monthKeyOf(Calendar.getInstance());
        if (this.currentMonth != nowMonth) {
            // The cached month total belongs to the old month, so it is invalidated.
            monthTotalCache = -1;
            final int year = yearOf(this.currentMonth);
            final int month1 = monthOf(this.currentMonth);
            // sumMonthFlow wants a 0-based month, so month1 - 1 is passed; the summary is built
            // before the monthly counters are zeroed below.
            MonthlyReport ret = buildSummary(year, month1, sumMonthFlow(year, month1 - 1));
            // A key of 0 means no month was ever set, as in a store that was never restored, and
            // nothing is archived.
            if (this.currentMonth != 0) {
                if (! saveMonth(this.currentMonth)) {
                    // Error code 10 is logged with the month as a six-digit year-month string.
                    UserActionManager.INSTANCE.recordErrorMessage(10, formatMonthKey(currentMonth));
                }
            }

            for (AppFlow e: this.appFlows.values()) {
                e.resetMonthly();
            }
            int today = CalendarUtils.todayLocal();
            // Makes sure today has an entry, at zero while it has no traffic yet.
            if (this.dayFlows.get(today) == null) {
                this.dayFlows.put(today, 0L);
            }
            this.currentMonth = nowMonth;
            // Marking dirty makes the next flush write the reset counters.
            this.dirty = true;
            return ret;
        } else {
            return null;
        }
    }


    /**
     * 去统计单个 App 流量，若已累加的流量达到临界值，则会触发文件写入
     *
     * @param packName App 的包名字
     * @param value    新增流量
     * @return 若发生了跨月，则返回 MonthlyReport。否则，返回 null
     */
    public MonthlyReport addFlow(String packName, int value) {
        // Zero or negative amounts are ignored and never trigger a month check.
        if (value <= 0) {
            return null;
        }
        int today = CalendarUtils.todayLocal();
        MonthlyReport ret = null;
        int i = this.dayFlows.indexOfKey(today);
        // The month is checked only on the first traffic of a day, when today's entry does not
        // exist yet; later additions on the same day just add to that entry.
        if (i < 0) {
            ret = rollOver();
            dayFlows.put(today, (long) value);
        } else {
            dayFlows.setValueAt(i, dayFlows.valueAt(i) + value);
        }

        // A valid cache is updated in place; after rollOver it is -1 and stays so until
        // getMonthTotal recomputes it.
        if (monthTotalCache >= 0) {
            monthTotalCache += value;
        }

        AppFlow app = this.appFlows.get(packName);
        if (app == null) {
            this.appFlows.put(packName, new AppFlow(value, value));
        } else {
            app.addFlow(value);
        }

        this.totalFlow += value;
        this.dirty = true;
        // Flushes after a month change or once more than 512,000 bytes are unsaved; savedFlow
        // 1,000,000 and totalFlow 1,512,001 give 512,001 and force a write.
        if (ret != null || this.totalFlow - this.savedFlow > 500 * 1024) {
            MonthlyReport r = flush();
            // flush runs rollOver again; if that reports a month change, its report replaces ret.
            if (r != null) {
                ret = r;
            }
        }
        return ret;
    }

    /**
     * Sums the flows of stored days in [fromDay, toDay), starting at the exact or next larger key
     * found by indexOfKey; an empty or reversed range gives 0.
     */
    private long sumDays(final int fromDay, final int toDay) {
        long ret = 0;
        if (fromDay < toDay) {
            int i = this.dayFlows.indexOfKey(fromDay);
            if (i < 0) {
                i ^= 0xFFFFFFFF;
                if (i >= dayFlows.size()) {
                    return ret;
                }
            }
            while (i < this.dayFlows.size() && this.dayFlows.keyAt(i) < toDay) {
                ret += this.dayFlows.valueAt(i);
                ++i;
            }
        }
        return ret;
    }


    /**
     * 获取指定日的总流量
     *
     * @param day 日
     * @return 流量值
     */
    public long getDayFlow(final int day) {
        return sumDays(day, day + 1);
    }


    /**
     * Calendar.MONTH is already 0-based, as sumMonthFlow expects.
     */
    public long getMonthFlow(Calendar date) {
        return sumMonthFlow(date.get(Calendar.YEAR), date.get(Calendar.MONTH));
    }

    /**
     * 获取指定月中所有流量总和
     *
     * @param year  指定年
     * @param month 指定月，取值范围为：0~11
     * @return 总流量
     */
    public long sumMonthFlow(final int year, final int month) {
        Calendar startDate = Calendar.getInstance();
        startDate.clear();
        startDate.set(Calendar.YEAR, year);
        startDate.set(Calendar.MONTH, month);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        int fromDay = CalendarUtils.dayFrom_CalendarLocal(startDate);

        // Adding one month to the first day gives the exclusive end of the range; Calendar rolls
        // the year over after December.
        startDate.add(Calendar.MONTH, 1);
        startDate.set(Calendar.DAY_OF_MONTH, 1);
        int toDay = CalendarUtils.dayFrom_CalendarLocal(startDate);

        return sumDays(fromDay, toDay);
    }

    /**
     * 获取本月内所有流量总和
     *
     * @return 总流量
     */
    public long getMonthTotal() {
        // A negative cache means the value was never computed or was invalidated by rollOver.
        if (monthTotalCache < 0) {
            monthTotalCache = getMonthFlow(Calendar.getInstance());
        }
        return monthTotalCache;
    }


    /**
     * 获取每日流量历史
     *
     * @param fromDay 指定日（含）
     * @param maxSize 最大条目数限制。该值为 0 或负数时，意味着不设上限
     * @return list，其装填的是以 {@link CalendarUtils#dayFrom_CalendarLocal(Calendar)} 为单位的时间及流量构成的记录；无数据时返回 null
     */
    public List<TrafficRecord> getDailyHistory(final int fromDay, int maxSize) {
        // The result ends at the last stored day not after fromDay and reaches back at most
        // maxSize entries; null when nothing is stored or fromDay precedes the first stored day.
        if (this.dayFlows.size() == 0 || fromDay < this.dayFlows.keyAt(0)) {
            return null;
        }

        if (maxSize <= 0) {
            maxSize = Integer.MAX_VALUE;
        }

        final int i;
        if (fromDay >= this.dayFlows.keyAt(this.dayFlows.size() - 1)) {
            i = this.dayFlows.size() - 1;
        } else {
            int t = this.dayFlows.indexOfKey(fromDay);
            if (t >= 0) {
                i = t;
            } else {
                t ^= 0xFFFFFFFF;
                if (t >= this.dayFlows.size()) {
                    i = this.dayFlows.size() - 1;
                } else {
                    i = t - 1;
                }
            }
        }

        // Example with stored days 3, 5, 8, fromDay 6 and maxSize 2: the miss at 6 gives insertion
        // point 2, so i is 1 (day 5); count is 2 and fromIndex 0, days 3 and 5 are kept if their
        // flow is positive, and a zero record for day 6 is appended, so the list can hold count +
        // 1 entries.
        final int count = Math.min(i + 1, maxSize);
        final int fromIndex = i + 1 - count;

        final List<TrafficRecord> ret = new ArrayList<TrafficRecord>(count);
        for (int iRet = fromIndex; iRet <= i; ++iRet) {
            final int dayX = this.dayFlows.keyAt(iRet);
            final long flowX = this.dayFlows.valueAt(iRet);
            // Zero-flow days are dropped except the entry for fromDay itself.
            if (flowX > 0 || dayX == fromDay) {
                ret.add(new TrafficRecord(dayX, flowX));
            }
        }
        // When fromDay has no stored entry, it still appears last with zero flow.
        if (this.dayFlows.keyAt(i) < fromDay) {
            ret.add(new TrafficRecord(fromDay, 0));
        }
        return ret;
    }


    /**
     * 获取单个App的月流量
     *
     * @param packageName App 的包名（关键字）
     * @return 流量值，单位：bytes。当值不存在时，返回 0
     */
    public long getAppMonthFlow(String packageName) {
        AppFlow appFlow = appFlows.get(packageName);
        return appFlow == null ? 0 : appFlow.getMonthly();
    }


    /**
     * 获取单个App的流量总量
     *
     * @param packageName App 的包名（关键字）
     * @return 流量值，单位：bytes。当值不存在时，返回 0
     */
    public long getAppTotalFlow(String packageName) {
        AppFlow appFlow = this.appFlows.get(packageName);
        return appFlow == null ? 0 : appFlow.getTotal();
    }


    /**
     * 获取本次流量记录内，全部 app 的流量累计
     *
     * @return 列表
     */
    public List<AppFlowItem> getAppList() {
        // Copies each app's counters into an AppFlowItem; the order follows HashMap iteration and
        // is not sorted.
        final List<AppFlowItem> ret = new ArrayList<AppFlowItem>(appFlows.size());
        for (Map.Entry<String, AppFlow> i: appFlows.entrySet()) {
            ret.add(new AppFlowItem(i.getKey(), i.getValue().monthly, i.getValue().total));
        }
        return ret;
    }

    /**
     * 打包月份索引
     *
     * @param year  年
     * @param month 月，取值范围为：1~12
     * @return 索引值
     */
    private static int packMonthKey(final int year, final int month) {
        // Packs the year into bits 4 and up and a 1-based month into the low four bits; year 2,
        // month 3 gives 2 << 4 | 3 = 35, and yearOf(35) is 2, monthOf(35) is 3.
        return (year << 4) | (month & 0xF);
    }


    /**
     * 获取该时间的月份索引
     *
     * @param cal 时间
     * @return 索引值
     */
    private static int monthKeyOf(Calendar cal) {
        // Calendar.MONTH is 0-based, hence the + 1.
        return packMonthKey(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    private static String formatMonthKey(int monthKey) {
        return String.format("%04d%02d", yearOf(monthKey), monthOf(monthKey));
    }

    private static int yearOf(int monthKey) {
        // Masks 15 bits, matching the year bits 4 to 18 of the packed key.
        return (monthKey >> 4) & 0x7FFF;
    }


    private static int monthOf(int monthKey) {
        return monthKey & 0xF;
    }


    @Override
    public Iterator<Map.Entry<String, AppFlow>> iterator() {
        // Iterates the live AppFlow objects, not copies.
        return this.appFlows.entrySet().iterator();
    }


    public static FlowStore create() {
        return new FlowStore();
    }
}
