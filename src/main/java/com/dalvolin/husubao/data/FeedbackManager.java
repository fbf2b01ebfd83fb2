package com.dalvolin.husubao.data;

/**
 * 用户反馈的回复状态
 */
public class FeedbackManager {

    public static class Holder {
        public static final FeedbackManager INSTANCE = new FeedbackManager();
    }

    private boolean unread;

    private FeedbackManager() {
    }

    /**
     * @return 是否有未读的反馈回复
     */
    public boolean hasUnread() {
        return unread;
    }
}
