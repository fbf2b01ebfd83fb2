/*
 * Immutable repair record of a timestamp, a state code and a network type, converted to and from
 * the protobuf Data.NetRepairRecord message that NetRepairRecordStore persists.
 */
package com.dalvolin.husubao.ui.netrepair;

import com.dalvolin.husubao.data.NetworkType;
import com.dalvolin.husubao.pb.Data;

/**
 * 代表一条网络修复记录
 *
 */
public class NetRepairRecord {

    /**
     * Codes are stored as plain ints in the proto; getStateText maps any value outside these three
     * to the unknown label.
     */
    public final static int STATE_SUCCESS = 0;
    public final static int STATE_FAILED = 1;
    public final static int STATE_CANCELLED = 2;

    public final long time;
    public final int state;
    public final NetworkType network;

    /**
     * @param state 状态代码值(STATE_??)
     * @return 该状态代码值对应的文本
     */
    public static String getStateText(int state) {
        switch (state) {
            case STATE_SUCCESS:
                return "修复成功";
            case STATE_FAILED:
                return "修复失败";
            case STATE_CANCELLED:
                return "取消修复";
            default:
                return "未知";
        }
    }

    public NetRepairRecord(long time, int state, NetworkType net) {
        this.time = time;
        this.state = state;
        this.network = net;
    }

    /**
     * Builds the NetworkType from its raw type code and name, the form in which the proto stores
     * it.
     */
    public NetRepairRecord(long time, int state, int netType, String netName) {
        this(time, state, new NetworkType(netType, netName));
    }

    /**
     * Reads the four proto fields in the order the four-argument constructor expects.
     */
    public static NetRepairRecord fromProto(Data.NetRepairRecord src) {
        return new NetRepairRecord(src.getTime(), src.getState(), src.getNetType(), src.getNetName());
    }

    /**
     * Fills a caller-supplied builder so the store can add list entries in place; network must be
     * non-null here, since its fields are read directly.
     */
    public void fillBuilder(Data.NetRepairRecord.Builder builder) {
        builder.setTime(this.time);
        builder.setState(this.state);
        builder.setNetType(this.network.type);
        builder.setNetName(this.network.name);
    }
}
