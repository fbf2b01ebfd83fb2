/*
 * Immutable pair of a day and its traffic value, converted to and from the Data.Traffic protobuf.
 * toString labels the traffic value as "flow".
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

/**
 * 流量记录，代表某一天的流量
 */
public class TrafficRecord {

    /**
     * 哪一天
     */
    public final int day;

    /**
     * 流量
     */
    public final long traffic;

    public TrafficRecord(Data.Traffic proto) {
        this(proto.getDay(), proto.getTraffic());
    }

    public TrafficRecord(int day, long traffic) {
        this.day = day;
        this.traffic = traffic;
    }

    /**
     * Writes both fields unconditionally, so a record built from this proto carries the same day
     * and traffic values.
     */
    public Data.Traffic toProto() {
        Data.Traffic.Builder builder = Data.Traffic.newBuilder();
        builder.setDay(day);
        builder.setTraffic(traffic);
        return builder.build();
    }

    @Override
    public String toString() {
        return "Traffic [day=" + day + ", flow=" + traffic + "]";
    }
}
