/*
 * Robolectric tests of LogReporter and DeviceInfo on the test Application. pause_time is compared
 * with the clock in whole seconds, and a new session id is saved with its save time and read back
 * by ViewEvent. The ccid is a stable 40-digit hex string, and the network check follows
 * ConnectivityManager's active network.
 */
package com.cocos.analytics.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cocos.analytics.event.ViewEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sessions, pause timeout, the device id and the network check the upload rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pauseTimesOutAfterAnHour() throws InterruptedException {
        KeyValueStore store = new KeyValueStore(app);
        // Starts early in a second, so that the check below reads the same second.
        while (System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(10);
        }
        long now = System.currentTimeMillis() / 1000;
        // Nothing is saved under pause_time yet; the test expects that to count as no timeout.
        assertFalse(LogReporter.isPauseTimeout(app));
        // A pause 3600 s ago is not yet a timeout and one 3601 s ago is, so only a pause of more
        // than one hour times out.
        store.putLong("pause_time", now - 3600);
        assertFalse(LogReporter.isPauseTimeout(app));
        store.putLong("pause_time", now - 3601);
        assertTrue(LogReporter.isPauseTimeout(app));
    }

    @Test
    public void newSessionIsSavedAndViewEventStartsAtItsTime() throws Exception {
        long before = System.currentTimeMillis() / 1000;
        String sid = LogReporter.newSessionId(app);
        KeyValueStore store = new KeyValueStore(app);
        assertEquals(sid, store.getString("session_id", ""));
        assertTrue(sid.matches("[0-9a-f]{32}"));
        long sessionTime = store.getLong("session_save_time", 0);
        assertTrue(before <= sessionTime && sessionTime <= System.currentTimeMillis() / 1000);

        // After this 100 s move back, the view event's start must be the stored value rather than
        // the session's real start, and its end no earlier than the real start.
        store.putLong("session_save_time", sessionTime - 100);
        JSONObject view = new ViewEvent(app).toJson();
        assertEquals(sid, view.getString("session_id"));
        assertEquals("background", view.getString("action"));
        assertEquals(sessionTime - 100, view.getLong("start"));
        assertTrue(view.getLong("end") >= sessionTime);
    }

    @Test
    public void ccidIsStableUpperCaseSha1() {
        String ccid = DeviceInfo.getCcid(app);
        assertTrue(ccid.matches("[0-9A-F]{40}"));
        assertEquals(ccid, DeviceInfo.getCcid(app));
    }

    @Test
    public void networkIsUnavailableWithoutAnActiveNetwork() {
        // Robolectric's default connectivity has an active network; clearing it must make the
        // check false.
        assertTrue(LogReporter.isNetworkAvailable(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(LogReporter.isNetworkAvailable(app));
    }
}
