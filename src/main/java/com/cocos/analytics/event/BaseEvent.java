/*
 * Base of the events that EventQueue takes: a subclass gives its type name and its JSON, and
 * createBaseJson starts that JSON with the type, the saved session id and device fields read from
 * DeviceInfo. The context is held through a WeakReference, so a queued event does not keep it from
 * being collected.
 */
package com.cocos.analytics.event;

import android.content.Context;

import com.cocos.analytics.common.DeviceInfo;
import com.cocos.analytics.common.KeyValueStore;
import com.cocos.analytics.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * An event queued by EventQueue. Its JSON starts from createBaseJson: the event type, the saved
 * session id and the device.
 */
public abstract class BaseEvent {
    protected final WeakReference<Context> contextRef;

    public BaseEvent(final Context context) {
        contextRef = new WeakReference<>(context);
    }

    public abstract String getEventType();

    public abstract JSONObject toJson();

    protected final JSONObject createBaseJson() {
        Context context = contextRef.get();
        JSONObject json = new JSONObject();
        try {
            json.put("type", getEventType());
            // Gives an empty string when no session has been saved yet; LogReporter.newSessionId
            // stores the id under this key.
            json.put("session_id", new KeyValueStore(context).getString("session_id", ""));
            json.put("ccid", DeviceInfo.getCcid(context));
            json.put("uid", DeviceInfo.getUid(context));
            json.put("model", DeviceInfo.getModel());
            json.put("manufacturer", DeviceInfo.getManufacturer());
            json.put("os_version", DeviceInfo.getOsVersion());
            json.put("language", DeviceInfo.getLanguage());
            json.put("resolution", DeviceInfo.getResolution(context));
            json.put("network", DeviceInfo.getNetworkType(context));
            json.put("operator", DeviceInfo.getNetworkOperator(context));
            json.put("location", DeviceInfo.getLocation(context));
            json.put("android_id", DeviceInfo.getAndroidId(context));
            json.put("device_id", DeviceInfo.getDeviceId(context));
        } catch (JSONException e) {
            Logger.logException(e);
        }
        return json;
    }
}
