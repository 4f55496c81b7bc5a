/*
 * Robolectric tests of the upload path. setUp drops EventDatabase's static handle, calls
 * CAAgent.init with KEY, starts a local ReportServer that checks the same key and points the
 * report URL property at it; tearDown undoes both. Events go into a new EventQueue, become table
 * rows and leave as signed batches, and awaitUploads polls the queue's upload future between
 * uploads.
 */
package com.cocos.analytics.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.analytics.CAAgent;
import com.cocos.analytics.common.DeviceInfo;
import com.cocos.analytics.common.LogReporter;
import com.cocos.analytics.event.HeartbeatEvent;
import com.cocos.analytics.event.ViewEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * Events recorded through EventQueue, kept in SQLite and uploaded to the report-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {
    private static final String KEY = "test-sign-key";

    private Application app;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // EventDatabase keeps one handle per process; each test opens its own in its cache dir.
        database().set(null, null);
        CAAgent.init(app, KEY);
        // Port 0 lets the system choose a free port, which getPort reads back for the URL.
        server = new ReportServer(0, KEY);
        System.setProperty("cocos.analytics.report_url", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("cocos.analytics.report_url");
    }

    private static Field database() throws NoSuchFieldException {
        // The field is private and static, so it is reached by reflection, and get or set take
        // null as the instance.
        Field field = EventDatabase.class.getDeclaredField("database");
        field.setAccessible(true);
        return field;
    }

    /**
     * Flattens the batches, in arrival order, into one list of events.
     */
    private List<JSONObject> received() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONArray batch : server.getBatches()) {
            for (int i = 0; i < batch.length(); i++) {
                events.add(batch.getJSONObject(i));
            }
        }
        return events;
    }

    /**
     * Waits for the queue's uploads to end and for done; once an upload has ended with rows left,
     * runs checkAndUploadLog again, as LongIntervalTask does every 60 s.
     */
    private void awaitUploads(EventQueue queue, BooleanSupplier done) throws Exception {
        // Runs at most 100 rounds of 100 ms, about 10 s; on timeout it returns quietly and the
        // asserts after it report the failure.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            Future future = queue.uploadFuture;
            // A round is skipped while an upload is still running or none has started, so done is
            // only tested after an upload.
            if (future != null && future.isDone()) {
                if (done.getAsBoolean()) {
                    return;
                }
                EventQueue.checkAndUploadLog(queue);
            }
        }
    }

    @Test
    public void addedEventsAreUploadedSignedAndDeleted() throws Exception {
        assertSame(app, CAAgent.sharedInstance().getContext());
        // The session id is saved before the events are built, so both events must carry it in
        // session_id.
        String session = LogReporter.newSessionId(app);
        EventQueue queue = new EventQueue();
        queue.addEvent(new ViewEvent(app));
        queue.addEvent(new HeartbeatEvent(app));
        // Waits for two events in total, however the queue split them into batches, and for an
        // empty table.
        awaitUploads(queue, () -> server.getBatches().stream().mapToInt(JSONArray::length).sum() == 2
                && EventDatabase.countRecords() == 0);

        List<JSONObject> events = received();
        assertEquals(2, events.size());
        JSONObject view = events.get(0);
        assertEquals("view", view.getString("type"));
        assertEquals("background", view.getString("action"));
        assertTrue(view.getLong("start") <= view.getLong("end"));
        assertEquals("heartbeat", events.get(1).getString("type"));
        for (JSONObject event : events) {
            assertEquals(session, event.getString("session_id"));
            assertEquals(DeviceInfo.getCcid(app), event.getString("ccid"));
            assertTrue(event.getString("resolution").matches("\\d+\\*\\d+"));
        }
        assertEquals(0, EventDatabase.countRecords());
    }

    @Test
    public void rowsAreDroppedOnASignErrorAndKeptWithoutAReply() throws Exception {
        // With another key every signature fails the server's check (status 103); the test expects
        // the rows to be deleted anyway and no batch to be kept.
        CAAgent.init(app, "wrong-key");
        EventQueue queue = new EventQueue();
        queue.addEvent(new ViewEvent(app));
        awaitUploads(queue, () -> EventDatabase.countRecords() == 0);
        assertEquals(0, EventDatabase.countRecords());
        assertTrue(server.getBatches().isEmpty());

        // With the server stopped there is no reply, and the new row must stay in the table.
        server.stop();
        queue.addEvent(new ViewEvent(app));
        // done is always true here, so this returns after the first finished upload.
        awaitUploads(queue, () -> true);
        assertEquals(1, EventDatabase.countRecords());
    }

    @Test
    public void heartbeatIsQueuedOnlyWhileEnabled() throws Exception {
        server.stop();
        assertTrue(EventDatabase.openDatabase());
        EventQueue queue = new EventQueue();
        new ShortIntervalTask(queue).run();
        // Writes out what the task queued before counting; heartbeat starts disabled, so no row is
        // added.
        queue.flushPendingEvents();
        assertEquals(0, EventDatabase.countRecords());

        queue.enableHeartbeat();
        // Once heartbeat is enabled, one run adds exactly one row; after disableHeartbeat a run
        // adds none.
        new ShortIntervalTask(queue).run();
        queue.flushPendingEvents();
        assertEquals(1, EventDatabase.countRecords());

        queue.disableHeartbeat();
        new ShortIntervalTask(queue).run();
        queue.flushPendingEvents();
        assertEquals(1, EventDatabase.countRecords());
    }

    @Test
    public void oldestRowsAreTrimmedToAThousand() throws Exception {
        assertTrue(EventDatabase.openDatabase());
        SQLiteDatabase db = (SQLiteDatabase) database().get(null);
        // These 1005 rows are inserted straight with SQL, so no limit applies; the single
        // insertRecord call then brings the table down to 1000.
        for (int i = 0; i < 1005; i++) {
            db.execSQL("INSERT INTO event_table(what, value) VALUES (?, ?)", new Object[]{"userEvent", "{}".getBytes()});
        }
        EventDatabase.insertRecord("userEvent", "{}".getBytes());

        assertEquals(1000, EventDatabase.countRecords());
        try (Cursor cursor = db.rawQuery("SELECT min(_id) FROM event_table", null)) {
            cursor.moveToFirst();
            // The fresh table gave ids 1 to 1006; keeping the newest 1000 leaves ids 7 to 1006.
            assertEquals(7, cursor.getInt(0));
        }
    }
}
