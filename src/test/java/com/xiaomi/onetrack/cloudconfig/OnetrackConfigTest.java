/*
 * Robolectric tests of the cloud-config path: fetching through ConfigManager from a local
 * AnalyticsServer, merging config arrays, handling server answers by level and weight, and the
 * DelayPolicy tables. Fetches run on TaskExecutor, so drainExecutor waits for queued work before
 * the cache is read. The server URL is passed through the system property onetrack.server.url and
 * is cleared in finally, so later tests see it unset. answer builds responses in the shape the
 * handler reads, and list wraps a single requested name.
 */
package com.xiaomi.onetrack.cloudconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.stub.AnalyticsServer;
import com.xiaomi.onetrack.util.TaskExecutor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnetrackConfigTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app, "appId");
    }

    private static void drainExecutor() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        TaskExecutor.execute(drained::countDown);
        // Fails the test if the executor has not reached the countdown within 15 seconds.
        assertTrue(drained.await(15, TimeUnit.SECONDS));
    }

    // every key of an answer is blank, so one "" key carries name, level, type and weight at once
    private static String answer(Object value) {
        // For example, answer(3) gives {"":{"":[{"":3}]}}, and answer("\"evt\"") puts the quoted
        // string in that innermost slot.
        return "{\"\":{\"\":[{\"\":" + value + "}]}}";
    }

    private static ArrayList<String> list(String name) {
        // Gives a mutable one-element ArrayList, the type that handleResponse and refreshList are
        // passed.
        return new ArrayList<>(Arrays.asList(name));
    }

    @Test
    public void fetchAsyncStoresTheStandInsAnswerAndCoolsDown() throws Exception {
        AnalyticsServer server = new AnalyticsServer();
        // start binds a free loopback port and returns its base URL, which the SDK reads from this
        // property.
        System.setProperty("onetrack.server.url", server.start());
        try {
            server.putConfig(answer("\"evt\""));
            // canFetch is true before the first fetch, false for evt right after it, and still
            // true for another name, so the cooldown is kept per event name.
            assertTrue(ConfigManager.canFetch("evt"));
            ConfigManager.getInstance().fetchAsync("evt");
            drainExecutor();
            ConfigItem item = ConfigCache.getInstance().getItem("evt");
            assertEquals("evt", item.name);
            assertEquals(100, item.weight);
            // The expiry must lie within one minute of a day (86 400 000 ms) from now.
            assertTrue(item.expireTime > System.currentTimeMillis() + 86400000L - 60000);
            assertFalse(ConfigManager.canFetch("evt"));
            assertTrue(ConfigManager.canFetch("other"));
        } finally {
            System.clearProperty("onetrack.server.url");
            server.stop();
        }
    }

    @Test
    public void mergeReplacesChildrenByIdAndDropsRemovedOnes() throws Exception {
        // mergeArrays is private and static, so it is reached by reflection and invoked with a
        // null receiver.
        Method merge = ConfigManager.class.getDeclaredMethod("mergeArrays", JSONArray.class, JSONArray.class);
        merge.setAccessible(true);
        JSONArray merged = (JSONArray) merge.invoke(null,
                new JSONArray("[{\"\":\"a\",\"v\":1},{\"\":\"b\"},{\"\":\"\"}]"),
                new JSONArray("[{\"\":\"a\",\"v\":2},{\"\":\"\"}]"));
        // blank id and state keys: a state "" is the blank "removed" value
        assertEquals("[{\"\":\"b\"},{\"\":\"a\",\"v\":2}]", merged.toString());
        // A null first array gives back the second array as it is.
        assertEquals("[{\"\":\"c\"}]", merge.invoke(null, null, new JSONArray("[{\"\":\"c\"}]")).toString());
    }

    @Test
    public void levelsWeightsAndAccountChange() throws Exception {
        ConfigItem stored = new ConfigItem();
        stored.eventName = "3";
        stored.data = new org.json.JSONObject("{\"\":9}");
        ConfigCache.getInstance().saveItems(new ArrayList<>(Arrays.asList(stored)));
        // The stored item for 3 has data, and answer(3) is then handled for that name.
        ConfigManager.handleResponse(answer(3), list("3"));
        // a lower server level than the stored one drops the item's config
        assertNull(ConfigCache.getInstance().getItem("3").data);

        // A value of 1 is kept as weight 1, while 150 is dropped on this first pass.
        ConfigManager.handleResponse(answer(1), list("1"));
        assertEquals(1, ConfigCache.getInstance().getItem("1").weight);
        ConfigManager.handleResponse(answer(150), list("150"));
        assertNull(ConfigCache.getInstance().getItem("150")); // unknown type, not pending

        // An account is added to Robolectric's AccountManager before refreshList runs.
        shadowOf(AccountManager.get(app)).addAccount(new Account("acc", "com.xiaomi"));
        ConfigManager.refreshList(list("none")); // keeps the account; no URL, nothing sent
        // Message 0 carrying other is posted to ConfigManager's handler. Idling the main looper
        // runs it, and drainExecutor waits for any task it queued. After that, the same
        // answer(150) that was dropped before is kept.
        Message.obtain(ConfigManager.getHandler(), 0, "other").sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        drainExecutor();
        ConfigManager.handleResponse(answer(150), list("150"));
        assertEquals(100, ConfigCache.getInstance().getItem("150").weight); // pending: stored, clamped
    }

    @Test
    public void delayPolicy() {
        // Priority 0 waits 5 s, 1 waits 30 s and 7 waits 60 s. With the cache flagged empty, even
        // priority 0 waits 60 s.
        assertEquals(5000, DelayPolicy.getDelay(0));
        assertEquals(30000, DelayPolicy.getDelay(1));
        assertEquals(60000, DelayPolicy.getDelay(7));
        DelayPolicy.setCacheEmpty(true);
        assertEquals(60000, DelayPolicy.getDelay(0));
        // The flag is static, so it is reset before the retry checks and before later tests. Retry
        // delays go from 60 s for 0, to 300 s for 1, to 1 800 s for 5.
        DelayPolicy.setCacheEmpty(false);
        assertEquals(60000, DelayPolicy.getRetryDelay(0));
        assertEquals(300000, DelayPolicy.getRetryDelay(1));
        assertEquals(1800000, DelayPolicy.getRetryDelay(5));
    }
}
