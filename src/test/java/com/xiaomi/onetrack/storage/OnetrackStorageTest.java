/*
 * Robolectric tests of the storage package: EventStore's calls and its isDue timing rule,
 * EventPayload's parsing of batched events with a cloud-config fallback, TrackFilter's HTTP
 * exchange with a local AnalyticsServer, and the upload loop in UploadTask and UploadScheduler.
 * The store's SQLite calls end in ERROR lines logged under an empty tag, so countErrors serves as
 * the probe for whether the upload loop reached the store. Work queued on TaskScheduler is awaited
 * with a countdown latch, and handler delays are advanced on Robolectric's clock instead of being
 * waited out.
 */
package com.xiaomi.onetrack.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.xiaomi.onetrack.cloudconfig.ConfigCache;
import com.xiaomi.onetrack.cloudconfig.ConfigItem;
import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.net.TrackFilter;
import com.xiaomi.onetrack.storage.event.EventItem;
import com.xiaomi.onetrack.storage.event.EventPayload;
import com.xiaomi.onetrack.storage.task.TaskScheduler;
import com.xiaomi.onetrack.storage.upload.UploadScheduler;
import com.xiaomi.onetrack.storage.upload.UploadTask;
import com.xiaomi.onetrack.stub.AnalyticsServer;
import com.xiaomi.onetrack.util.UrlProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnetrackStorageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app, "appId");
    }

    // EventStore.count() logs SQLite's refusal under its blank tag: the sign it was asked
    private static long countErrors() {
        // Counts the ERROR lines logged so far in this test under the empty tag. Callers compare a
        // count taken before a call with one taken after it.
        return ShadowLog.getLogsForTag("").stream().filter(l -> l.type == Log.ERROR).count();
    }

    @Test
    public void eventStoreRefusesEveryCallButKeepsItsDueRules() throws Exception {
        EventStore.init(app);
        EventStore store = EventStore.getInstance();
        BaseEvent event = new BaseEvent();
        event.parseBaseFields(new JSONObject("{\"eventName\":\"open\"}"));
        store.insertAsync(event);
        CountDownLatch drained = new CountDownLatch(1);
        // The countdown is queued after insertAsync and awaited for up to 10 s before the store is
        // read.
        TaskScheduler.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        // the blank database name: every call meets SQLite's refusal and is caught
        assertEquals(0, store.count());
        assertNull(store.loadEvents());
        store.deleteOld();
        store.updateStatus(new ArrayList<>(Arrays.asList(1, 2)));
        assertEquals(0, store.deleteByIds(new ArrayList<>(Arrays.asList(1, 2))));

        // Cases for isDue, keyed by the third argument. 0 is due at once. 1 is not due when the
        // second time is 59 999 ms before now, but is due when it is 60 000 ms after now. 2 is
        // still not due at 299 999 ms before now. 3 is due at 1 800 000 ms before now. 4 is not
        // due even with the second time at 0, that is, 10 000 000 ms before now.
        long now = 10_000_000L;
        assertTrue(store.isDue(now, now, 0));
        assertFalse(store.isDue(now, now - 59_999, 1));
        assertTrue(store.isDue(now, now + 60_000, 1));
        assertFalse(store.isDue(now, now - 299_999, 2));
        assertTrue(store.isDue(now, now - 1_800_000, 3));
        assertFalse(store.isDue(now, 0, 4));
    }

    @Test
    public void eventPayloadTagsItsEventsAndFallsBackToTheCloudConfig() throws Exception {
        // the blank configs key: only a "" key of the payload is read
        EventPayload payload = new EventPayload("app", "DE", "xmsf",
                "{\"eventName\":\"batch\",\"\":{\"events\":[\"{\\\"a\\\":1}\",\"\"]}}");
        // Only the first entry of events becomes an item; the blank second string gives none.
        assertEquals(1, payload.getEvents().size());
        EventItem item = payload.getEvents().get(0);
        assertEquals("{\"a\":1}", item.getData());
        // Each item takes the appId and region passed to the constructor, and the payload's own
        // timestamp, which is positive.
        assertEquals("app", item.getAppId());
        assertEquals("DE", item.getRegion());
        assertEquals(payload.getTimestamp(), item.getTime());
        assertTrue(item.getTime() > 0);
        // Events placed under a configs key, and not under the blank one, are not read, so
        // getEvents gives null.
        assertNull(new EventPayload("app", "DE", "xmsf", "{\"configs\":{\"events\":[\"x\"]}}").getEvents());

        // With a cached item saved under the blank event name, a payload whose blank key holds an
        // empty object takes its events list from that item's data.
        ConfigItem config = new ConfigItem();
        config.eventName = "";
        config.data = new JSONObject("{\"events\":[\"cfg\"]}");
        ConfigCache.getInstance().saveItems(new ArrayList<>(Collections.singletonList(config)));
        assertEquals("cfg", new EventPayload("app", "DE", "x", "{\"\":{}}").getEvents().get(0).getData());
    }

    @Test
    public void trackFilterExchangeWithTheStandIn() throws Exception {
        AnalyticsServer server = new AnalyticsServer();
        System.setProperty("onetrack.server.url", server.start());
        try {
            // accept posts the event to /track. The server splits the form on & and URL-decodes
            // it, so getting back the exact text, with its space and ampersand, shows that the
            // value was encoded on the way.
            assertTrue(TrackFilter.accept("{\"a\":\"b c&d\"}"));
            assertEquals(Collections.singletonList("{\"a\":\"b c&d\"}"), server.events());
            // no config stored: 404 gives null
            assertNull(TrackFilter.post(UrlProvider.getInstance().getConfigUrl(), Collections.emptyMap(), true));
            server.putConfig("{\"k\":1}");
            // Once putConfig stores an answer, post returns the response body unchanged.
            assertEquals("{\"k\":1}", TrackFilter.post(UrlProvider.getInstance().getConfigUrl(), Collections.emptyMap(), true));
        } finally {
            System.clearProperty("onetrack.server.url");
            server.stop();
        }
        // With the property cleared, accept returns false, and the stopped server still holds only
        // the one earlier event.
        assertFalse(TrackFilter.accept("x")); // unset: nothing sent
        assertEquals(1, server.events().size());
    }

    @Test
    public void uploadLoopAsksTheStoreOnlyWhenAllowed() throws Exception {
        // Two gates are tried in turn: a background-restricted app, then no active network. In
        // neither case may uploadEvents reach the store, which would add an ERROR line.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        long before = countErrors();
        shadowOf(am).setBackgroundRestricted(true);
        UploadTask.uploadEvents();
        shadowOf(am).setBackgroundRestricted(false);
        // A null active network makes the device look offline to ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        UploadTask.uploadEvents();
        assertEquals(before, countErrors());
    }

    @Test
    public void scheduleUploadRunsUploadEvents() throws Exception {
        long before = countErrors();
        UploadTask.uploadEvents();
        // the blank database name: count() is refused, so the loop stops before sending
        assertTrue(countErrors() > before);
        before = countErrors();
        // scheduleUpload(true) posts the upload through a handler. After the clock is advanced,
        // the test polls for up to 10 s of real time for a new ERROR line from the store.
        UploadScheduler.getInstance().scheduleUpload(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the handler's delay runs on Robolectric's clock
        long end = System.currentTimeMillis() + 10000;
        while (countErrors() == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(countErrors() > before);
    }
}
