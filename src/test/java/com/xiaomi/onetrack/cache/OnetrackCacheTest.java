/*
 * Robolectric tests of the event cache, the per-event file writer, and the file store with its
 * upload task, checked mostly through their empty results and what they log to ShadowLog. Each
 * test first initialises AppContext with the test Application. waitFor lets background work on the
 * SDK's executors finish before an assertion is made, by waiting for a log line that the work
 * writes.
 */
package com.xiaomi.onetrack.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.util.Logger;
import com.xiaomi.onetrack.util.TaskExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OnetrackCacheTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app, "appId");
    }

    @After
    public void tearDown() {
        // The field is static, so the debug switch turned on by the first test is reset here and
        // does not carry into the tests that run after it.
        Logger.debugEnabled = false;
    }

    /**
     * Polls every 50 ms until the condition holds or 10 000 ms have passed, then asserts once
     * more, so a timeout fails the test instead of returning quietly.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean logged(String tag, int type, String text) {
        // True when any line logged under tag in this test has the given priority and contains
        // text as a substring, so a line logged earlier also counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.type == type && l.msg.contains(text));
    }

    @Test
    public void eventCacheStoresNothingButABroadcastSchedulesUploads() throws Exception {
        // Turned on before the cache is created, because the last checks of this test wait for
        // DEBUG lines.
        Logger.debugEnabled = true;
        EventCache.init(app);
        EventCache cache = EventCache.getInstance();
        BaseEvent event = new BaseEvent();
        event.parseBaseFields(new JSONObject("{\"eventName\":\"open\",\"priority\":1}"));
        cache.saveAsync(event);
        // the blank database name: SQLite refuses, the insert error reaches the scheduler's guard
        waitFor(() -> logged("TaskScheduler", Log.ERROR, "task failed"));
        // After the insert error, the reads give their empty forms: null from queryEvents, and 0
        // from both count and deleteByIds, even though two ids are passed.
        assertNull(cache.queryEvents(2));
        assertEquals(0, cache.count());
        assertEquals(0, cache.deleteByIds(new ArrayList<>(Arrays.asList(1L, 2L))));

        String plain = "{\"a\":\"b\"}";
        // Checked as a pair: the sealed bytes must differ from the plain bytes, and decrypt must
        // give back exactly the same string.
        byte[] sealed = EventCache.encrypt(plain);
        assertFalse(Arrays.equals(plain.getBytes(), sealed));
        assertEquals(plain, EventCache.decrypt(sealed));

        // the blank actions: the receiver is registered for "", which maps to priority 0
        app.sendBroadcast(new Intent(""));
        // Robolectric queues the broadcast on the paused main looper, and idling the looper
        // delivers it to the receiver before the log checks start.
        shadowOf(Looper.getMainLooper()).idle();
        // The 5000 ms matches DelayPolicy.getDelay(0) in the config tests.
        waitFor(() -> logged("UploadTrigger", Log.DEBUG, "upload priority 0 in 5000 ms"));
        waitFor(() -> logged("", Log.DEBUG, "05000")); // UploadScheduler.flushNow: message 0 in 5 s
    }

    @Test
    public void eventCacheWriterWritesIntoTheFilesDirItself() throws Exception {
        // A plain file made in advance, so the test can see whether the writer's removal or its
        // write touched other files in the directory.
        File kept = new File(app.getFilesDir(), "kept");
        assertTrue(kept.createNewFile());
        EventCacheWriter writer = EventCacheWriter.getInstance();
        writer.removeEvents("open");
        writer.writeAsync("open", "k", "v");
        // blank file name: the event file is the files dir, the write fails; the removal ran before it
        waitFor(() -> logged("", Log.ERROR, "Is a directory"));
        // kept survives the queued removal, and readEvents finds nothing for open because the
        // write never landed.
        assertTrue(kept.exists());
        assertEquals(0, EventCacheWriter.readEvents("open").size());
    }

    @Test
    public void eventFileStoreNeverUploadsAndItsTaskCleansTheFilesDir() throws Exception {
        File kept = new File(app.getFilesDir(), "kept");
        assertTrue(kept.createNewFile());
        // The write is asynchronous, so the test waits for its error line before readEvents is
        // checked.
        EventFileStore.write("open", "{\"a\":1}");
        waitFor(() -> logged("", Log.ERROR, "Is a directory"));
        assertEquals(0, EventFileStore.readEvents().size());

        // the blank marker name is the files dir, which exists: upload never starts
        assertFalse(EventFileStore.isMarkerAbsent());
        ArrayList<String> got = new ArrayList<>();
        EventFileStore.upload((name, data) -> got.add(name));
        CountDownLatch drained = new CountDownLatch(1);
        // A countdown queued on TaskExecutor after upload is awaited, which gives the executor
        // time to reach earlier work before kept is checked.
        TaskExecutor.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        assertTrue(kept.exists());

        // With the uploading flag set by hand, the task runs directly on the test thread. No event
        // reaches got, but the task's cleanup still removes kept.
        EventFileStore.setUploading(true);
        new EventUploadTask((name, data) -> got.add(name)).run();
        assertTrue(got.isEmpty());
        assertFalse(kept.exists()); // cleanup(true) deletes every plain file of the dir
        assertFalse(EventFileStore.canUploadNow()); // dir empty now
    }
}
