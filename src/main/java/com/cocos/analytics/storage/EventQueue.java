/*
 * Buffers analytics events in memory, moves them into the event database and hands uploads to a
 * single background thread. addEvent converts each event to JSON at once and queues it under a
 * lock shared by every instance; flushPendingEvents later writes the buffer out as "userEvent"
 * rows and empties it. One scheduler thread runs two periodic tasks, every 30 and every 60
 * seconds, plus a task after each added event, while the upload thread runs one LogUploadTask at a
 * time.
 */
package com.cocos.analytics.storage;

import android.content.Context;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.common.Logger;
import com.cocos.analytics.event.BaseEvent;
import com.cocos.analytics.event.HeartbeatEvent;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public final class EventQueue {
    /**
     * Static, so every EventQueue shares it; it guards pendingEvents for adds and flushes.
     */
    private static final Object eventsLock = new Object();
    private ScheduledExecutorService scheduler = null;
    ExecutorService uploadExecutor = null;
    Future<?> uploadFuture = null;
    private JSONArray pendingEvents = new JSONArray();
    /**
     * Read by sendHeartbeat; starts false, so no heartbeat is queued until enableHeartbeat is
     * called.
     */
    boolean heartbeatEnabled = false;

    /**
     * Constructor.
     */
    public EventQueue() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new ShortIntervalTask(this), 30L, 30L, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(new LongIntervalTask(this), 60L, 60L, TimeUnit.SECONDS);
        uploadExecutor = Executors.newSingleThreadExecutor();
    }

    // Saves pending events and starts an upload unless one is still running.
    static void checkAndUploadLog(EventQueue queue) {
        Logger.logDebug("checkAndUploadLog");
        if (!CAAgent.isInited()) {
            return;
        }

        // The database opens lazily here; the second check catches an open that failed.
        if (!EventDatabase.isOpen()) {
            EventDatabase.openDatabase();
        }
        if (!EventDatabase.isOpen()) {
            Logger.logError("checkAndUploadLog, database is not open!");
            return;
        }

        // Flushing before counting makes events added since the last run part of the upload
        // decision.
        queue.flushPendingEvents();
        if (EventDatabase.countRecords() != 0) {
            Future<?> future = queue.uploadFuture;
            if (future == null || future.isDone()) {
                queue.uploadFuture = queue.uploadExecutor.submit(new LogUploadTask(queue));
            }
        }
    }

    /**
     * The per-queue lock serializes inserts; a closed database drops the record with only a log.
     */
    private void saveRecord(String what, String data) {
        synchronized (this) {
            if (!EventDatabase.isOpen()) {
                Logger.logError("addRecordToDataBase, database init failed!");
                return;
            }
            EventDatabase.insertRecord(what, toUtf8Bytes(data));
        }
    }

    /**
     * Returns null for null input; UTF-8 is a charset every Java platform must support, so the
     * catch is not expected to run.
     */
    private static byte[] toUtf8Bytes(String data) {
        try {
            if (data != null) {
                return data.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {
            // ignore
        }
        return null;
    }

    static void sendHeartbeat(EventQueue queue) {
        if (!queue.heartbeatEnabled) {
            return;
        }

        Logger.logDebug("send heartbeat event");
        Context context = CAAgent.sharedInstance().getContext();
        if (context != null) {
            queue.addEvent(new HeartbeatEvent(context));
        }
    }

    final void flushPendingEvents() {
        if (pendingEvents == null) {
            return;
        }

        synchronized (eventsLock) {
            for (int i = 0; i < pendingEvents.length(); i++) {
                try {
                    saveRecord("userEvent", pendingEvents.get(i).toString());
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
            pendingEvents = new JSONArray();
        }
    }

    public final void destroy() {
        Logger.logDebug("destroy...");
        flushPendingEvents();
        // Tasks already queued still run; the periodic tasks stop and both threads end.
        scheduler.shutdown();
        uploadExecutor.shutdown();
    }

    public final void addEvent(final BaseEvent event) {
        if (pendingEvents == null) {
            return;
        }

        synchronized (eventsLock) {
            // toJson runs here on the caller's thread, so time values such as a ViewEvent's end
            // are fixed when the event is added, not when it is saved.
            pendingEvents.put(event.toJson());
            scheduler.execute(new EventAddedTask(this));
        }
    }

    public final void disableHeartbeat() {
        heartbeatEnabled = false;
    }

    public final void enableHeartbeat() {
        heartbeatEnabled = true;
    }

}
