package com.cocos.analytics;

import android.content.Context;

import com.cocos.analytics.common.AppConfig;

/**
 * Entry point of the analytics part. init keeps the caller's application context and the sign
 * key; the event queue and the database read the context from here.
 */
public final class CAAgent {
    private static final CAAgent instance = new CAAgent();
    private Context context = null;

    public static void init(final Context context, final String signKey) {
        instance.context = context.getApplicationContext();
        AppConfig.setSignKey(signKey);
    }

    public static CAAgent sharedInstance() {
        return instance;
    }

    public static boolean isInited() {
        return instance.context != null;
    }

    public final Context getContext() {
        return context;
    }
}
