/*
 * Represents a connection as a type code plus a display name, read from NetManager and
 * SignalStrengthMonitor, and is Serializable so it can be stored inside speed test records. Two
 * instances are equal when both code and name match.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.thread.NetManager;

import java.io.Serializable;

/**
 * 网络类型
 */
public class NetworkType implements Serializable {

    /**
     * Any code outside the five constants gets the same label as TYPE_NONE.
     */
    public static String typeName(int type) {
        switch (type) {
            case TYPE_NONE:
                return "无网络";
            case TYPE_4G:
                return "4G";
            case TYPE_3G:
                return "3G";
            case TYPE_2G:
                return "2G";
            case TYPE_WIFI:
                return "WiFi";
            default:
                return "无网络";
        }
    }


    public static final int TYPE_NONE = 0;

    public static final int TYPE_2G = 1;
    public static final int TYPE_3G = 2;
    public static final int TYPE_4G = 3;
    public static final int TYPE_WIFI = 4;

    private static final long serialVersionUID = 3496826025873483549L;

    public final int type;
    public final String name;


    public NetworkType(int type, String name) {
        this.type = type;
        // A null name becomes an empty string, so equals and toString never meet null.
        this.name = (name == null ? "" : name);
    }


    public static NetworkType current() {
        return new NetworkType(currentType(), currentName());
    }


    public String getTypeName() {
        return typeName(type);
    }


    public int getType() {
        return type;
    }


    // NetManager 的网络类别：1 为 WiFi，2、3、4 依次为 2G、3G、4G
    private static int currentType() {
        switch (NetManager.getCurrentNetworkClass()) {
            case 1:
                return NetworkType.TYPE_WIFI;
            case 2:
                return NetworkType.TYPE_2G;
            case 3:
                return NetworkType.TYPE_3G;
            case 4:
                return NetworkType.TYPE_4G;
            default:
                return NetworkType.TYPE_NONE;
        }
    }


    /**
     * Class 1 is WiFi, so the WiFi name is used; every other class, no network included, gets the
     * mobile name.
     */
    private static String currentName() {
        SignalStrengthMonitor sm = SignalStrengthMonitor.getInstance();
        return NetManager.getCurrentNetworkClass() == 1 ? sm.getWifiName() : sm.getMobileName();
    }


    @Override
    public String toString() {
        // Type label, a slash, then the name; a 4G type with an empty name gives 4G/.
        return String.format("%s/%s", getTypeName(), name);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof NetworkType) {
            NetworkType x = (NetworkType)o;
            return (this.type == x.type) && this.name.equals(x.name);
        }
        return false;
    }
}
