/*
 * Represents a game app as an AccelApp carrying its network node, delay and last game IP, and
 * converts it to and from the Data.GameInfo protobuf message. buildGameInfo serializes the
 * inherited package name, use frequency, label and traffic, plus netNode and delay. The
 * Data.GameInfo constructor restores all of those except use frequency, leaving uid, lastGameIp
 * and item at their defaults.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

/**
 * 游戏应用
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class GameInfo extends AccelApp {

    private String lastGameIp; // 游戏最后连接的IP
    private SupportGameEntry item;
    /**
     * Starts as an empty string so buildGameInfo can hand it to the protobuf builder without a
     * null.
     */
    private String netNode = "";
    private int delay;// 延时

    public GameInfo() {
    }

    public GameInfo(Data.GameInfo gameInfo) {
        applyGameInfo(gameInfo);
    }

    @Override
    public boolean isValid() {
        // Every game counts as valid, whatever its fields hold.
        return true;
    }

    public String getLastGameIp() {
        return lastGameIp;
    }

    public void setLastGameIp(String lastGameIP) {
        this.lastGameIp = lastGameIP;
    }

    public SupportGameEntry getItem() {
        return item;
    }

    public void setItem(SupportGameEntry item) {
        this.item = item;
    }

    public Data.GameInfo buildGameInfo() {
        Data.GameInfo.Builder builder = Data.GameInfo.newBuilder();
        // Generated protobuf setters reject null strings, so packageName and appLabel must be set
        // before this is called.
        builder.setPackageName(packageName);
        builder.setUseFrequency(useFrequency);
        builder.setNetNode(netNode);
        builder.setDelay(delay);
        builder.setApplabel(appLabel);
        builder.setUseTraffic(useTraffic);
        return builder.build();
    }

    @Override
    public int getUid() {
        return uid;
    }

    /**
     * Fixed at 0. Callers that use this getter see 0, while buildGameInfo writes the
     * useFrequency field itself.
     */
    @Override
    public long getUseFrequency() {
        return 0;
    }

    private void applyGameInfo(Data.GameInfo gameInfo) {
        packageName = gameInfo.getPackageName();
        delay = gameInfo.getDelay();
        netNode = gameInfo.getNetNode();
        appLabel = gameInfo.getApplabel();
        useTraffic = gameInfo.getUseTraffic();
    }

    public String getNetNode() {
        return netNode;
    }

    /**
     * A game's token is the node it connected through.
     */
    @Override
    public String getUserToken() {
        return netNode;
    }

    public void setNetNode(String netNode) {
        this.netNode = netNode;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return "GameInfo [packageName=" + packageName + ", useFrequency=" + this.useFrequency + ", lastGameIP=" + lastGameIp
                + ", delay=" + this.delay + ", uid=" + this.uid
                + ", appLabel=" + this.appLabel + ", isOpen=" + this.isOpen + ", netNode=" + this.netNode + "]";
    }
}
