/*
 * Models one message shown to the user, such as a QA entry, a monthly saving report or a
 * service-interruption alert, and converts it to and from the Data.Information protobuf. Factories
 * build new items with a random UUID, while fromInformation and fillBuilder carry the UUID, type,
 * text, time, state bits and an optional MonthlyReport through storage. Read status lives in bit 0
 * of state, and each read change is reported as an analytics event whose value depends on the
 * type.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.CalendarUtils;
import com.dalvolin.husubao.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.UUID;

/**
 * 信息数据
 *
 */
public class InformationData {
    /** 问答 */
    public static final int TYPE_QA = 1;

    /** 月度报告 */
    public static final int TYPE_MONTH_REPORT = 2;

    /** 旧类型 */
    @Deprecated
    public static final int TYPE_LEGACY = 3;

    /** 节省流量数据 */
    public static final int TYPE_SPARED = 4;

    /** 加速服务被中断的提醒 */
    public static final int TYPE_SERVICE_KILL = 5;

    /**
     * Only bit 0 is used here. Other bits of state come from stored data, and setRead and
     * fillBuilder keep them untouched.
     */
    private static final int STATE_READ_FLAG = 1;

    public final UUID uuid;
    public final int type;
    public final String title;
    public final String content;
    public final long time;
    private int state;

    private MonthlyReport lastMonthReport;

    public MonthlyReport getLastMonthReport() {
        return lastMonthReport;
    }

    /**
     * 判断信息是否已读
     * <ul>
     * 判断方式是判断state的Bit0
     * </ul>
     *
     * @return 若信息已读，返回true，否则返回false
     */
    public boolean isRead() {
        return (state & STATE_READ_FLAG) != 0;
    }

    /**
     * 设置信息的已读/未读状态
     *
     * @param value 若值为true，信息被设置为已读，否则为未读
     * @return 若信息的已读/未读状态发生了改变，返回true，否则返回false
     */
    public boolean setRead(boolean value) {
        // Only a real change flips the bit and sends the messageIdRead event. For example,
        // setRead(true) on an item already read returns false and reports nothing.
        if (value != isRead()) {
            if (value) {
                state |= STATE_READ_FLAG;
            } else {
                // Clears bit 0 only; a state of 3 becomes 2.
                state &= ~STATE_READ_FLAG;
            }
            reportRead();
            return true;
        }
        return false;
    }

    private void reportRead() {
        reportEvent(EventNames.messageIdRead);
    }

    public void reportEvent(String eventName) {
        AppContext context = AppContext.getInstance();
        // Maps the type to the value sent with the event: QA items send QA, month reports send
        // month_report, and legacy and spared items both send month_spared. TYPE_SERVICE_KILL and
        // unknown types send nothing.
        switch (type) {
        case TYPE_QA:
            MobclickAgent.onEvent(context, eventName, EventNames.qaValue);
            break;
        case TYPE_MONTH_REPORT:
            MobclickAgent.onEvent(context, eventName, EventNames.monthReport);
            break;
        case TYPE_LEGACY:
            /* no break */
        case TYPE_SPARED:
            MobclickAgent.onEvent(context, eventName, EventNames.monthSpared);
            break;
        default:
            /* do nothing */
            break;
        }
    }

    private InformationData(UUID uuid, int type, String title, String content, long time, int state) {
        // A null uuid means a new item, so a random one is drawn. Stored items pass their own uuid
        // to keep their identity.
        this.uuid = (uuid == null) ? UUID.randomUUID() : uuid;
        this.type = type;
        this.title = title;
        this.content = content;
        this.time = time;
        this.state = state;
    }

    private InformationData(UUID uuid, int type, String title, String content) {
        // Time is taken at creation, so factory items are stamped with the moment they were built.
        this(uuid, type, title, content, System.currentTimeMillis());
    }

    public InformationData(UUID uuid, int type, String title, String content, long time) {
        // New items start with state 0, which means unread.
        this(uuid, type, title, content, time, 0);
    }

    static public InformationData fromInformation(Data.Information info) {
        // Rebuilds the UUID from the two 64-bit halves that fillBuilder writes, most significant
        // half first.
        UUID uuid = new UUID(info.getUuid().getUuidMost(), info.getUuid().getUuidLeast());
        int type = info.getType();
        String title = info.getTitle();
        String content = info.getContent();
        long time = info.getTime();
        int state = info.getState();
        MonthlyReport lastMonthReport = null;
        // A report is kept only for month-report items; a report present on any other type is
        // ignored.
        if (type == TYPE_MONTH_REPORT && info.hasLastMonthReport()) {
            lastMonthReport = MonthlyReport.fromProto(info.getLastMonthReport());
        }
        InformationData result = new InformationData(uuid, type, title, content, time, state);
        result.lastMonthReport = lastMonthReport;
        return result;
    }

    static public InformationData fromMonthReport(MonthlyReport monthReport) {
        // A report for month 3 with spared 512 yields the title 3月节省报告 and content of the form
        // year,3,512.
        String content = String.format("%d,%d,%d", monthReport.year, monthReport.month, monthReport.spared);
        InformationData result = new InformationData(
                null,
                TYPE_MONTH_REPORT,
                String.format("%d月节省报告", monthReport.month),
                content);
        result.lastMonthReport = monthReport;
        return result;
    }

    static public InformationData createAboutItem() {
        // Content is null here. fillBuilder stores it as an empty string, so the item reads back
        // from storage with content "".
        return new InformationData(null, TYPE_QA, "关于网速大师，请猛击", null);
    }

    static public InformationData createSpeedupAlert() {
        return new InformationData(
                null,
                TYPE_SERVICE_KILL,
                "防止加速服务被中断",
                "如何不让网速大师服务被清理");
    }

    public void fillBuilder(Data.Information.Builder builder) {
        Data.UUID.Builder uuidBuilder = builder.getUuidBuilder();
        uuidBuilder.setUuidMost(uuid.getMostSignificantBits());
        uuidBuilder.setUuidLeast(uuid.getLeastSignificantBits());
        builder.setType(type);
        builder.setTitle(title);
        // Null content becomes "" because generated protobuf setters reject null. Title has no
        // such guard and must be non-null.
        builder.setContent((content == null) ? "" : content);
        builder.setTime(time);
        builder.setState(state);
        if (lastMonthReport != null) {
            // Written through the nested builder, and only when a report is attached.
            lastMonthReport.writeToBuilder(builder.getLastMonthReportBuilder());
        }
    }

    @Override
    public String toString() {
        return String.format("InformationData [uuid=%s, type=%d, title=%s, content=%s, time=%s, state=%d]",
                uuid.toString(), type, title, content, StringUtils.formatDateTime(CalendarUtils.calendarLocal_FromMilliseconds(time).getTime()), state);
    }

    /**
     * 判断两个InformationData是否表示相同种类的信息
     *
     * @param information 另外一个InformationData的引用
     * @return 若两个信息是相同种类的信息，返回true，否则返回false
     */
    public boolean isSameKind(InformationData information) {
        boolean result = false;
        if (information != null && type == information.type) {
            // QA items and service alerts match any item of the same type. Month reports match
            // only when both carry reports with equal year and month. Spared and legacy items
            // never match anything, not even each other.
            if (type == TYPE_QA || type == TYPE_SERVICE_KILL) {
                result = true;
            } else if (type == TYPE_MONTH_REPORT) {
                if (lastMonthReport != null && information.lastMonthReport != null) {
                    if (lastMonthReport.year == information.lastMonthReport.year &&
                            lastMonthReport.month == information.lastMonthReport.month) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

}
