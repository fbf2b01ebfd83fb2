package com.umeng.socialize.controller;

/** Stand-in for the Umeng share SDK's service factory (not served by any registry). */
public final class UMServiceFactory {
    private UMServiceFactory() {
    }

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
