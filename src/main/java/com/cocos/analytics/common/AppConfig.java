package com.cocos.analytics.common;

/**
 * Settings of the analytics part: the sign key given to CAAgent.init, and the report address,
 * which the system property "cocos.analytics.report_url" replaces.
 */
public final class AppConfig {
    private static String signKey = "";

    public static String getSignKey() {
        return signKey;
    }

    public static void setSignKey(String key) {
        signKey = key;
    }

    static String getReportUrl() {
        return System.getProperty("cocos.analytics.report_url", "https://reportlog.example");
    }
}
