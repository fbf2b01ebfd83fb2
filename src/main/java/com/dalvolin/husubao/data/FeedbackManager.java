/*
 * Tracks whether the user has unread replies to feedback. queryReplies fetches the reply list from
 * the management server and hands the newest reply time to markUnread. markUnread compares that
 * time with the newest one seen so far, loaded lazily from shared preferences, and when it is
 * newer queryReplies posts an event. markRead clears the flag and saves that time as read. The
 * flag and time sit behind the instance lock, while the network call runs outside it.
 */
package com.dalvolin.husubao.data;

import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.thread.VersionChecker;
import com.dalvolin.husubao.utils.SharedPrefsUtils;
import com.dalvolin.husubao.utils.Utils;

/**
 * 用户反馈的回复状态：向管理服务器查询本用户反馈的回复，有新回复时标记未读并投递 NewFeedbackReply
 */
public class FeedbackManager {

    public static class Holder {
        public static final FeedbackManager INSTANCE = new FeedbackManager();
    }

    private static final String KEY_READ_REPLY_TIME = "feedback_read_reply_time";

    private boolean unread;
    /** 已收到的最新回复时间；已读的部分保存在 KEY_READ_REPLY_TIME */
    private long newestReplyTime = -1;

    private FeedbackManager() {
    }

    /**
     * @return 是否有未读的反馈回复
     */
    public synchronized boolean hasUnread() {
        return unread;
    }

    /**
     * 查询回复（在后台线程调用），失败时什么也不做
     */
    public void queryReplies() {
        try {
            // The user id sent is the IMSI. The request goes to the manager host on port 8082
            // rather than the manager URL's own port.
            Data.UserFeedbackQueryReply query = Data.UserFeedbackQueryReply.newBuilder().setUserId(Utils.getIMSI()).build();
            Data.UserFeedbackReplyList list = Data.UserFeedbackReplyList.parseFrom(Utils.executeHttpPost(
                    VersionChecker.getServerHost() + ":8082/feedbackReply", query.toByteArray()).getContent());
            // Starting at 0 means an empty list gives 0, which never beats the stored time, so no
            // event is posted.
            long newest = 0;
            for (Data.UserFeedbackReply reply : list.getListList()) {
                newest = Math.max(newest, reply.getReplyTime());
            }
            if (markUnread(newest)) {
                EventBus.post(EventBus.EventType.NewFeedbackReply);
            }
        } catch (Exception e) {
        }
    }

    /**
     * @return 回复时间 replyTime 是否比已收到的都新；是则标记未读
     */
    private synchronized boolean markUnread(long replyTime) {
        // -1 marks the stored read time as not loaded yet; the first call fills it from
        // preferences, with 0 as the default.
        if (newestReplyTime < 0) {
            newestReplyTime = SharedPrefsUtils.getLong(AppContext.getInstance(), KEY_READ_REPLY_TIME, 0);
        }
        // Example: with a stored time of 100 and a reply time of 150, the result is unread and
        // newestReplyTime becomes 150. A later query that again finds 150 returns false, so the
        // event is posted once.
        if (replyTime <= newestReplyTime) {
            return false;
        }
        // The new time is kept only in memory. If markRead is not called before the process ends,
        // the same reply counts as new again on the next start.
        newestReplyTime = replyTime;
        unread = true;
        return true;
    }

    /**
     * 用户打开反馈页面后，已收到的回复都算已读
     */
    public synchronized void markRead() {
        unread = false;
        // When no query has run yet the time is still -1, and nothing is written.
        if (newestReplyTime >= 0) {
            SharedPrefsUtils.set(AppContext.getInstance(), KEY_READ_REPLY_TIME, newestReplyTime);
        }
    }
}
