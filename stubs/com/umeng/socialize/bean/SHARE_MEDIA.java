package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK's platform enum (not served by any registry). */
public enum SHARE_MEDIA {
    SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
