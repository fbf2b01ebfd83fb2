/*
 * Represents one user action: its code, user id, timestamp, int and string parameters, app version
 * and channel. It converts the action to the Data.UserAction protobuf message. New records take
 * the current time, and the version and channel read once at class load. Their user id comes from
 * a static IMSI cache that may still be empty, and toProto fills it in that case. Another
 * constructor rebuilds a record with all fields from a stored message. The many int constants are
 * plain codes and values with no logic here.
 */
package com.dalvolin.husubao.upload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.Utils;

public class UserActionRecord {

    // action codes
    public static final int ACTION_1 = 1;
    /**
     * Action codes are written into each record's action field and then saved and uploaded. The
     * numbering has gaps (4, 6 to 13, 15, 19 and more), so a new code must not reuse any existing
     * value, including 17 and 33, which UserActionManager records.
     */
    public static final int ACTION_2 = 2;
    public static final int ACTION_3 = 3;
    public static final int ACTION_5 = 5;
    public static final int ACTION_14 = 14;
    public static final int ACTION_16 = 16;
    public static final int ACTION_ERROR = 17;
    public static final int ACTION_18 = 18;
    public static final int ACTION_20 = 20;
    public static final int ACTION_23 = 23;
    public static final int ACTION_25 = 25;
    public static final int ACTION_26 = 26;
    public static final int ACTION_27 = 27;
    public static final int ACTION_28 = 28;
    public static final int ACTION_29 = 29;
    public static final int ACTION_31 = 31;
    public static final int ACTION_32 = 32;
    public static final int ACTION_SWITCH_STATE = 33;
    public static final int ACTION_34 = 34;
    public static final int ACTION_35 = 35;
    public static final int ACTION_36 = 36;
    public static final int ACTION_37 = 37;
    public static final int ACTION_38 = 38;
    public static final int ACTION_39 = 39;
    public static final int ACTION_40 = 40;
    public static final int ACTION_41 = 41;
    public static final int ACTION_42 = 42;
    public static final int ACTION_43 = 43;
    public static final int ACTION_44 = 44;
    public static final int ACTION_45 = 45;
    public static final int ACTION_46 = 46;
    public static final int ACTION_47 = 47;

    /**
     * Each group restarts its numbering, so the same number appears in many groups and a value can
     * be told apart only by its group name; this class uses none of them.
     */
    public static final int GROUP2_VALUE_1 = 1;
    public static final int GROUP2_VALUE_2 = 2;

    public static final int GROUP3_VALUE_1 = 1;
    public static final int GROUP3_VALUE_2 = 2;
    public static final int GROUP3_VALUE_3 = 3;
    public static final int GROUP3_VALUE_4 = 4;
    public static final int GROUP3_VALUE_5 = 5;
    public static final int GROUP3_VALUE_6 = 6;
    public static final int GROUP3_VALUE_7 = 7;
    public static final int GROUP3_VALUE_8 = 8;
    public static final int GROUP3_VALUE_9 = 9;
    public static final int GROUP3_VALUE_10 = 10;
    public static final int GROUP3_VALUE_11 = 11;
    public static final int GROUP3_VALUE_12 = 12;
    public static final int GROUP3_VALUE_13 = 13;
    public static final int GROUP3_VALUE_14 = 14;
    public static final int GROUP3_VALUE_15 = 15;
    public static final int GROUP3_VALUE_16 = 16;
    public static final int GROUP3_VALUE_17 = 17;
    public static final int GROUP3_VALUE_18 = 18;
    public static final int GROUP3_VALUE_19 = 19;
    public static final int GROUP3_VALUE_20 = 20;
    public static final int GROUP3_VALUE_21 = 21;
    public static final int GROUP3_VALUE_22 = 22;
    public static final int GROUP3_VALUE_23 = 23;

    public static final int GROUP4_VALUE_1 = 1;
    public static final int GROUP4_VALUE_2 = 2;
    public static final int GROUP4_VALUE_3 = 3;
    public static final int GROUP4_VALUE_4 = 4;
    public static final int GROUP4_VALUE_5 = 5;
    public static final int GROUP4_VALUE_6 = 6;
    public static final int GROUP4_VALUE_7 = 7;
    public static final int GROUP4_VALUE_8 = 8;
    public static final int GROUP4_VALUE_9 = 9;
    public static final int GROUP4_VALUE_10 = 10;
    public static final int GROUP4_VALUE_11 = 11;
    public static final int GROUP4_VALUE_12 = 12;
    public static final int GROUP4_VALUE_13 = 13;
    public static final int GROUP4_VALUE_14 = 14;
    public static final int GROUP4_VALUE_15 = 15;

    public static final int GROUP5_VALUE_1 = 1;
    public static final int GROUP5_VALUE_2 = 2;
    public static final int GROUP5_VALUE_3 = 3;
    public static final int GROUP5_VALUE_4 = 4;
    public static final int GROUP5_VALUE_5 = 5;
    public static final int GROUP5_VALUE_6 = 6;
    public static final int GROUP5_VALUE_7 = 7;
    public static final int GROUP5_VALUE_8 = 8;
    public static final int GROUP5_VALUE_9 = 9;
    public static final int GROUP5_VALUE_10 = 10;
    public static final int GROUP5_VALUE_11 = 11;
    public static final int GROUP5_VALUE_12 = 12;
    public static final int GROUP5_VALUE_13 = 13;
    public static final int GROUP5_VALUE_14 = 14;
    public static final int GROUP5_VALUE_15 = 15;
    public static final int GROUP5_VALUE_16 = 16;

    public static final int GROUP6_VALUE_1 = 1;
    public static final int GROUP6_VALUE_2 = 2;
    public static final int GROUP6_VALUE_3 = 3;
    public static final int GROUP6_VALUE_4 = 4;
    public static final int GROUP6_VALUE_5 = 5;
    public static final int GROUP6_VALUE_6 = 6;
    /**
     * Values 7 to 9 are absent from this group, so its numbering is not contiguous.
     */
    public static final int GROUP6_VALUE_10 = 10;
    public static final int GROUP6_VALUE_11 = 11;
    public static final int GROUP6_VALUE_12 = 12;
    public static final int GROUP6_VALUE_13 = 13;
    public static final int GROUP6_VALUE_14 = 14;
    public static final int GROUP6_VALUE_15 = 15;
    public static final int GROUP6_VALUE_16 = 16;
    public static final int GROUP6_VALUE_17 = 17;
    public static final int GROUP6_VALUE_18 = 18;
    public static final int GROUP6_VALUE_19 = 19;

    public static final int GROUP7_VALUE_1 = 1;
    public static final int GROUP7_VALUE_2 = 2;
    /**
     * Values 3 and 4 are absent from this group.
     */
    public static final int GROUP7_VALUE_5 = 5;
    public static final int GROUP7_VALUE_6 = 6;
    public static final int GROUP7_VALUE_7 = 7;
    public static final int GROUP7_VALUE_8 = 8;
    public static final int GROUP7_VALUE_9 = 9;
    public static final int GROUP7_VALUE_10 = 10;
    public static final int GROUP7_VALUE_11 = 11;
    public static final int GROUP7_VALUE_12 = 12;
    public static final int GROUP7_VALUE_13 = 13;
    public static final int GROUP7_VALUE_14 = 14;
    public static final int GROUP7_VALUE_15 = 15;
    public static final int GROUP7_VALUE_16 = 16;
    public static final int GROUP7_VALUE_17 = 17;

    public static final int GROUP8_VALUE_1 = 1;
    public static final int GROUP8_VALUE_2 = 2;
    public static final int GROUP8_VALUE_3 = 3;
    public static final int GROUP8_VALUE_4 = 4;
    public static final int GROUP8_VALUE_5 = 5;
    public static final int GROUP8_VALUE_6 = 6;
    public static final int GROUP8_VALUE_7 = 7;

    public static final int GROUP9_VALUE_1 = 1;
    public static final int GROUP9_VALUE_2 = 2;
    public static final int GROUP9_VALUE_3 = 3;
    public static final int GROUP9_VALUE_4 = 4;
    public static final int GROUP9_VALUE_5 = 5;

    /**
     * Groups 10 and 11 start at 0, unlike the others, and value 19 is absent from group 10.
     */
    public static final int GROUP10_VALUE_0 = 0;
    public static final int GROUP10_VALUE_1 = 1;
    public static final int GROUP10_VALUE_2 = 2;
    public static final int GROUP10_VALUE_3 = 3;
    public static final int GROUP10_VALUE_4 = 4;
    public static final int GROUP10_VALUE_5 = 5;
    public static final int GROUP10_VALUE_6 = 6;
    public static final int GROUP10_VALUE_7 = 7;
    public static final int GROUP10_VALUE_8 = 8;
    public static final int GROUP10_VALUE_9 = 9;
    public static final int GROUP10_VALUE_10 = 10;
    public static final int GROUP10_VALUE_11 = 11;
    public static final int GROUP10_VALUE_12 = 12;
    public static final int GROUP10_VALUE_13 = 13;
    public static final int GROUP10_VALUE_14 = 14;
    public static final int GROUP10_VALUE_15 = 15;
    public static final int GROUP10_VALUE_16 = 16;
    public static final int GROUP10_VALUE_17 = 17;
    public static final int GROUP10_VALUE_18 = 18;
    public static final int GROUP10_VALUE_20 = 20;
    public static final int GROUP10_VALUE_21 = 21;

    public static final int GROUP11_VALUE_0 = 0;
    public static final int GROUP11_VALUE_1 = 1;
    public static final int GROUP11_VALUE_2 = 2;
    public static final int GROUP11_VALUE_3 = 3;
    public static final int GROUP11_VALUE_4 = 4;
    public static final int GROUP11_VALUE_5 = 5;
    public static final int GROUP11_VALUE_6 = 6;
    public static final int GROUP11_VALUE_7 = 7;

    public static final int GROUP12_VALUE_1 = 1;
    public static final int GROUP12_VALUE_2 = 2;
    public static final int GROUP12_VALUE_3 = 3;

    public static final int GROUP13_VALUE_1 = 1;
    public static final int GROUP13_VALUE_2 = 2;

    public static final int GROUP14_VALUE_1 = 1;
    public static final int GROUP14_VALUE_2 = 2;

    /**
     * Only the values 2, 6 and 7 are defined for this group.
     */
    public static final int GROUP15_VALUE_2 = 2;
    public static final int GROUP15_VALUE_6 = 6;
    public static final int GROUP15_VALUE_7 = 7;

    /**
     * A static cache shared by every record; it stays null until loadImsi accepts a reading.
     */
    private static String imsi;

    /**
     * Returns true once a value is cached. If Utils.getIMSI returns the fifteen-zero string, the
     * cache stays null and false is returned, so the next call reads again.
     */
    private static boolean loadImsi() {
        if (imsi == null) {
            String imsiRead = Utils.getIMSI();
            if (imsiRead.equals("000000000000000")) {
                return false;
            }
            imsi = imsiRead;
        }
        return true;
    }

    /**
     * Read once, when the class is initialised.
     */
    private static final String versionName = Utils.getVersionName();
    public final String version;

    private static final String channelName;
    public final String channel;

    static {
        // Reads the channel once from the application's manifest meta-data at class load, and a
        // missing package or key leaves it null. AppContext.getInstance must already be usable
        // when this class first loads, since its package manager is queried here.
        String s = null;
        Context context = AppContext.getInstance();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                s = ai.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        channelName = s;
    }

    private final int action;
    /**
     * Null for records created before the IMSI cache was filled; toProto supplies an id for these.
     */
    private final String userId;
    private final long time;
    private final int intParam;
    private final String strParam;

    public UserActionRecord(int action) {
        this(action, 0);
    }

    public UserActionRecord(int action, int intParam) {
        this(action, intParam, null);
    }

    public UserActionRecord(int action, String strParam) {
        this(action, 0, strParam);
    }

    /**
     * Every public constructor ends here, stamping System.currentTimeMillis() and the current
     * cached imsi, version and channel.
     */
    public UserActionRecord(int action, int intParam, String strParam) {
        this(action, imsi, System.currentTimeMillis(), intParam, strParam, versionName, channelName);
    }

    private UserActionRecord(int action, String userId, long time, int intParam, String strParam, String version, String channel) {
        this.action = action;
        this.userId = userId;
        this.time = time;
        this.intParam = intParam;
        this.strParam = strParam;
        this.version = version;
        this.channel = channel;
    }

    /**
     * Restores every field from a stored message and keeps its original time, id, version and
     * channel instead of the current ones.
     */
    public UserActionRecord(Data.UserAction action) {
        this(action.getAction(),
                action.getUserId(),
                action.getTime(),
                action.getIntParam(),
                action.getStrParam(),
                action.getVersion(),
                action.getChannel()
        );
    }

    public Data.UserAction toProto(boolean batchMode) {
        Data.UserAction.Builder builder = Data.UserAction.newBuilder();
        builder.setAction(this.action);
        builder.setTime(this.time);
        String userId = this.userId;
        // Falls back from an empty stored id to the cached or newly read IMSI. If no IMSI is
        // available, batch mode uses the fifteen-zero string and other calls use an empty string.
        if (TextUtils.isEmpty(userId)) {
            if (loadImsi()) {
                userId = imsi;
            } else if (batchMode) {
                userId = "000000000000000";
            } else {
                userId = "";
            }
        }
        builder.setUserId(userId);
        // A zero intParam is left unset on the message rather than written.
        if (this.intParam != 0) {
            builder.setIntParam(this.intParam);
        }
        // Protobuf builder setters reject null, so a null strParam is skipped.
        if (this.strParam != null) {
            builder.setStrParam(this.strParam);
        }
        // In batch mode these are left out, because UserActionManager.uploadBatch sets the batch's
        // version and channel once on the list.
        if (!batchMode) {
            if (!TextUtils.isEmpty(this.version)) {
                builder.setVersion(this.version);
            }
            if (!TextUtils.isEmpty(this.channel)) {
                builder.setChannel(this.channel);
            }
        }
        return builder.build();
    }
}
