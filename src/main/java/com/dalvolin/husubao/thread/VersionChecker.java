/*
 * Background thread that asks the management server for newer app, game and node rule lists.
 * startCheck keeps the last DefaultData it was given and runs at most one checker thread at a
 * time. run fetches the three kinds in turn; each newer list and its version are stored in
 * DefaultData and posted to AppListController. If any list changed, DefaultData is saved once to
 * config.res. Every run ends by querying feedback replies on the same thread.
 */
package com.dalvolin.husubao.thread;

import android.net.Uri;

import com.dalvolin.husubao.data.DefaultData;
import com.dalvolin.husubao.data.FeedbackManager;
import com.dalvolin.husubao.data.ItemFactory;
import com.dalvolin.husubao.data.SupportRuleList;
import com.dalvolin.husubao.utils.FileUtils;
import com.dalvolin.husubao.utils.Utils;

/**
 * 管理服务器：地址，以及规则列表（应用、游戏、节点）的版本检查。
 * <p>
 * 每类规则请求 managerUrl + "/rules/&lt;app|game|node&gt;?ver=本地版本"，
 * 应答首行为服务器上的版本号，版本较新时其后每行一条规则。
 * 新的规则交给 AppListController，并保存到 config.res。
 * 每次检查后也查询用户反馈的回复（FeedbackManager）。
 * </p>
 */
public class VersionChecker extends Thread {

    /**
     * Public and mutable: setManagerUrl replaces it, and both fetch and getServerHost read it on
     * each call.
     */
    public static String managerUrl = "http://manager.accel-service.example:8081";

    private static DefaultData defaultData;
    private static VersionChecker running;

    private final DefaultData data;
    /** 最近一次 fetch 得到的服务器版本 */
    private long fetchedVersion;

    private VersionChecker(DefaultData data) {
        super("Version Checker");
        this.data = data;
    }

    public static void setManagerUrl(String url) {
        managerUrl = url;
    }

    /**
     * @return 管理服务器的协议和主机名，不含端口，如 "http://manager.accel-service.example"
     */
    public static String getServerHost() {
        // Only scheme and host are kept, so the port is dropped and callers append their own, as
        // FeedbackManager does with 8082.
        Uri uri = Uri.parse(managerUrl);
        return uri.getScheme() + "://" + uri.getHost();
    }

    /**
     * 检查规则版本
     *
     * @param data 载入的默认数据；null 表示沿用上一次给出的数据
     */
    public static synchronized void startCheck(DefaultData data) {
        if (data != null) {
            defaultData = data;
        }
        // While a check is still running this call does nothing, even if it brought new data; that
        // data is kept for the next call.
        if (defaultData == null || (running != null && running.isAlive())) {
            return;
        }
        // The thread gets the data as it stands now; later startCheck calls change only the static
        // copy.
        running = new VersionChecker(defaultData);
        running.start();
    }

    @Override
    public void run() {
        boolean changed = false;
        // Each setXver reads fetchedVersion right after its own fetch, before the next fetch can
        // overwrite it, so the order of these steps matters.
        SupportRuleList apps = fetch("app", data.getAppver(), new ItemFactory.GameDataItemFactory());
        if (apps != null) {
            data.setAppInfos(apps);
            data.setAppver(fetchedVersion);
            AppListController.getInstance().postAppRules(apps, false);
            changed = true;
        }
        SupportRuleList games = fetch("game", data.getGamever(), new ItemFactory.SupportGameEntryFactory());
        if (games != null) {
            data.setGameInfos(games);
            data.setGamever(fetchedVersion);
            AppListController.getInstance().postGameRules(games, false);
            changed = true;
        }
        SupportRuleList nodes = fetch("node", data.getNodever(), new ItemFactory.NetworkDataItemFactory());
        if (nodes != null) {
            data.setNodeInfos(nodes);
            data.setNodever(fetchedVersion);
            AppListController.getInstance().postRuleSet(nodes);
            changed = true;
        }
        // Saving once after all three kinds avoids writing the file when nothing is new.
        if (changed) {
            data.saveToFile(FileUtils.buildFullpathWithDataFile("config.res"));
        }
        // This runs even when no rules changed.
        FeedbackManager.Holder.INSTANCE.queryReplies();
    }

    /**
     * @return 服务器上较新的规则列表；没有更新、失败或规则无效时返回 null
     */
    private SupportRuleList fetch(String kind, long version, ItemFactory factory) {
        // Example: kind "game" with version 42 requests managerUrl + "/rules/game?ver=42". A null
        // reply means the request failed.
        String text = Utils.executeHttpGet(String.format("%s/rules/%s?ver=%d", managerUrl, kind, version));
        if (text == null) {
            return null;
        }
        int lineEnd = text.indexOf('\n');
        // A reply with no newline, even a bare version number, is treated as no update.
        if (lineEnd < 0) {
            return null;
        }
        long newVersion;
        try {
            newVersion = Long.parseLong(text.substring(0, lineEnd).trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Example: with local version 40, a reply starting "42\n" goes on, while a reply starting
        // with 40 or lower returns null.
        if (newVersion <= version) {
            return null;
        }
        SupportRuleList list = new SupportRuleList(factory);
        // The text after the first line is parsed. If parseRules reports failure, the whole list
        // is dropped and the version stays unchanged.
        if (!list.parseRules(text.substring(lineEnd + 1))) {
            return null;
        }
        // Set only on success, so fetchedVersion holds the version of the last list this method
        // returned.
        fetchedVersion = newVersion;
        return list;
    }
}
