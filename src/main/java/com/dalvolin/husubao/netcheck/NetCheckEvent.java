/*
 * Immutable event that carries a numeric code, a success flag and a text description to
 * network-check listeners.
 */
package com.dalvolin.husubao.netcheck;

public class NetCheckEvent {

    /**
     * NetworkCheckThread dispatches the TYPE_* codes itself and the steps dispatch the STEP_*
     * codes, all in the same code field; LogNetCheckListener prints STEP_WIFI as 0x1001 and
     * TYPE_PROGRESS as 0x0001.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PROGRESS = 1;
    public static final int TYPE_RESULT = 2;


    public static final int STEP_NETWORK_STATE = 0x1000;
    public static final int STEP_WIFI = 0x1001;
    public static final int STEP_INTRANET_IP = 0x1002;
    public static final int STEP_INTERNET_CHECK = 0x1003;
    public static final int STEP_WEB_AUTH = 0x1004;

    public static final int STEP_ABORT = 0x2000;

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }

    private int code;
    private boolean success;
    private String description;

    public NetCheckEvent(int code, boolean success, String description) {
        this.code = code;
        this.success = success;
        this.description = description;
    }
}
