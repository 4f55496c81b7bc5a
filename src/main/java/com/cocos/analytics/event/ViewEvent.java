/*
 * Builds a "view" event whose JSON adds, to the base fields, a "background" action with start and
 * end times in whole epoch seconds; start is the time saved under "session_save_time" and end is
 * the moment toJson runs.
 */
package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.common.KeyValueStore;
import com.cocos.analytics.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewEvent extends BaseEvent {
    /**
     * Constructor.
     *
     * @param context the context.
     */
    public ViewEvent(final Context context) {
        super(context);
    }

    @Override
    public final String getEventType() {
        return "view";
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = createBaseJson();
        KeyValueStore keyValueStore = new KeyValueStore(contextRef.get());
        // With no saved session time, start defaults to now, so start and end match and the span
        // is zero.
        long startTime = keyValueStore.getLong("session_save_time", System.currentTimeMillis() / 1000L);
        long endTime = System.currentTimeMillis() / 1000L;
        try {
            json.put("action", "background");
            json.put("start", startTime);
            json.put("end", endTime);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return json;
    }
}
