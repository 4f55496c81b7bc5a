/*
 * An event typed "heartbeat" whose JSON holds only the base fields that createBaseJson builds.
 */
package com.cocos.analytics.event;

import android.content.Context;

import org.json.JSONObject;

public final class HeartbeatEvent extends BaseEvent {
    public HeartbeatEvent(final Context context) {
        super(context);
    }

    @Override
    public final String getEventType() {
        return "heartbeat";
    }

    @Override
    public final JSONObject toJson() {
        return createBaseJson();
    }
}
