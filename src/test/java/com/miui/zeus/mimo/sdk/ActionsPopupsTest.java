/*
 * Robolectric tests drive CommonActionHandler clicks on ads built from JSON and check what
 * follows: confirm dialogs, started activities, download listener calls, files in the download
 * directory and events received by a local AnalyticsServer. Helpers install fake launcher apps,
 * record every download listener call as a method name plus an argument, move the main looper past
 * the click interval and poll for asynchronous results. The server starts once and all tests share
 * it, so its event list grows across tests; assertions look for specific query text rather than
 * totals.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.action.CommonActionHandler;
import com.miui.zeus.mimo.sdk.base.BaseMimoDownloadListener;
import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.download.MarketDownloadBroadcastReceiver;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.xiaomi.onetrack.stub.AnalyticsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActionsPopupsTest {
    /**
     * Static so one server serves the whole class; the first setUp starts it and tearDown stops it
     * after the last test.
     */
    private static AnalyticsServer server;
    private static String url;
    private Application app;
    /**
     * A concurrent list, because listener calls may arrive on other threads while the test thread
     * reads the list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Last value passed to the action callback; it stays null until a click reports, which the
     * deeplink test uses as its wait condition.
     */
    private Boolean result;

    @Before
    public void setUp() throws Exception {
        // Started only once; later setUp calls reuse the same url.
        if (server == null) {
            server = new AnalyticsServer();
            url = server.start();
        }
        // Set before each test to the running stub's base URL, for code that reads this property.
        System.setProperty("mimo.server.url", url);
        app = RuntimeEnvironment.getApplication();
        // AppContext must hold the test application before any code under test asks it for a
        // context.
        AppContext.setContext(app);
    }

    @AfterClass
    public static void tearDown() {
        server.stop();
        System.clearProperty("mimo.server.url");
    }

    private static BaseAdInfo ad(String json) throws Exception {
        return new BaseAdInfo(new JSONObject(json));
    }

    private void install(String pkg) throws Exception {
        // Registers a launcher activity named pkg.Main, so the shadow package manager resolves the
        // package as an installed, launchable app.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
    }

    private CommonActionHandler<BaseAdInfo> handler() {
        // Brings an Activity through setup with window focus, so a resumed, focused activity
        // exists while clicks are handled.
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        CommonActionHandler<BaseAdInfo> h = new CommonActionHandler<>(app);
        h.setActionCallback(s -> result = s);
        // A dynamic proxy records each listener call as its name followed by its first argument,
        // or the name alone when there are none; for example onDownloadProgressUpdated with 100
        // becomes "onDownloadProgressUpdated100". It returns null, which only suits void methods.
        h.setDownloadListener((BaseMimoDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{BaseMimoDownloadListener.class}, (p, m, a) -> {
                    calls.add(m.getName() + (a == null ? "" : a[0]));
                    return null;
                }));
        return h;
    }

    // Past the 1 s click interval (the fake clock starts near 0).
    private static void later() {
        // Each call moves the fake clock two more seconds, so every click made after later()
        // counts as a new click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Intent started() {
        // Pops the next started activity intent, or null when none is left, so each call consumes
        // one.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 1000 times, each time advancing the main looper 10 ms and sleeping 10 ms of
        // real time, about 10 s in all, so both background work and posted main-thread tasks get
        // to finish.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Fails only once that budget is spent.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean tracked(String part) {
        // Matches a substring in any event the server has received, from this test or an earlier
        // one.
        return server.events().stream().anyMatch(e -> e.contains(part));
    }

    @Test
    public void installedAppAsksThenStartsApp() throws Exception {
        install("com.a");
        CommonActionHandler<BaseAdInfo> h = handler();
        later();
        // With showSdkPopup set and button listed in toolTipBoxAreas, a button click asks first: a
        // dialog shows and nothing has started yet.
        h.handleClick(ad("{targetType:2,packageName:'com.a',showSdkPopup:true,toolTipBoxAreas:['button']}"),
                ClickAreaType.TYPE_BUTTON);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(started());
        // OK dismisses the dialog, launches the installed package and reports true.
        dialog.findViewById(R.id.mimo_deeplink_tips_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("com.a", started().getComponent().getPackageName());
        assertTrue(result);
        // The launch event is sent asynchronously, so it is polled.
        waitFor(() -> tracked("action=APP_LAUNCH_SUCCESS_PACKAGENAME"));
    }

    @Test
    public void landingPageDownloadsThroughItsTaskUntilReleased() throws Exception {
        // Serves 3000 zero bytes at /b.apk.
        server.putFile("/b.apk", new byte[3000]);
        install("com.a");
        File dir = DownloadTask.dir(app);
        dir.mkdirs();
        // com.a.apk matches an installed package and com.x.apk matches none; after release only
        // the first is expected to be deleted.
        File stale = new File(dir, "com.a.apk");
        File other = new File(dir, "com.x.apk");
        stale.createNewFile();
        other.createNewFile();
        CommonActionHandler<BaseAdInfo> h = handler();
        later();
        // A picture click on an ad with a landing page opens LandingPageActivity instead of
        // downloading, and reports false.
        h.handleClick(ad("{targetType:2,packageName:'com.b',landingPageUrl:'" + url + "/lp',actionUrl:'" + url
                + "/b.apk'}"), ClickAreaType.TYPE_PICTURE);
        Intent intent = started();
        assertEquals(LandingPageActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(result);
        // Two receivers are registered while the task is alive; release must unregister both.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());

        Activity page = Robolectric.buildActivity(LandingPageActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url + "/lp", shadowOf(web).getLastLoadedUrl());
        // Simulates the page's WebView starting the download; the task then downloads, reports
        // progress 100, finishes and starts the install.
        shadowOf(web).getDownloadListener().onDownloadStart(url + "/b.apk", "", "", "", 3000);
        waitFor(() -> calls.contains("onInstallStart"));
        assertEquals("onDownloadStarted", calls.get(0));
        assertEquals("[onDownloadProgressUpdated100, onDownloadFinished, onInstallStart]",
                calls.subList(calls.size() - 3, calls.size()).toString());
        // The install intent's data ends in the package name followed by .apk.
        assertEquals("com.b.apk", started().getData().getLastPathSegment());

        h.release();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // Release also drops the task registered under the id carried by the landing page intent.
        assertNull(AdTaskManager.getInstance().getTask(intent.getStringExtra(H5Launcher.EXTRA_ID)));
        // The stale APK is deleted asynchronously, so this is polled.
        waitFor(() -> !stale.exists());
        assertTrue(other.exists());
    }

    @Test
    public void noLandingPageDownloadsThenInstallsAgainWithoutDownloading() throws Exception {
        server.putFile("/c.apk", new byte[20000]);
        CommonActionHandler<BaseAdInfo> h = handler();
        BaseAdInfo ad = ad("{targetType:2,packageName:'com.c',actionUrl:'" + url + "/c.apk'}");
        later();
        h.handleClick(ad, ClickAreaType.TYPE_BUTTON);
        waitFor(() -> calls.contains("onDownloadFinished"));
        assertEquals("onDownloadStarted", calls.get(0));
        assertTrue(calls.contains("onDownloadProgressUpdated100"));
        File apk = new File(DownloadTask.dir(app), "com.c.apk");
        // The file is named after the package and holds every served byte.
        assertEquals(20000, apk.length());
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer reads the APK through the SDK's provider: a file:// URI may not leave the app.
        Uri data = install.getData();
        assertEquals(ContentResolver.SCHEME_CONTENT, data.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(data)) {
            assertEquals(20000, in.readAllBytes().length);
        }
        // The ad is queued for an activate popup keyed by its package; removeAdInfo hands back the
        // very same instance.
        assertSame(ad, ActivatePopupManager.getInstance().removeAdInfo("com.c"));

        calls.clear();
        later();
        // The second click finds the complete APK, so only onInstallStart fires and the same
        // content URI is reused.
        h.handleClick(ad, ClickAreaType.TYPE_BUTTON);
        assertEquals("[onInstallStart]", calls.toString());
        assertEquals(data, started().getData());
    }

    @Test
    public void failedDownloadDeletesTheFileAndReportsTheCode() throws Exception {
        CommonActionHandler<BaseAdInfo> h = handler();
        later();
        // /none.apk was never put on the server, so it answers 404 and the listener gets
        // onDownloadFailed with that code.
        h.handleClick(ad("{targetType:2,packageName:'com.n',actionUrl:'" + url + "/none.apk'}"),
                ClickAreaType.TYPE_BUTTON);
        waitFor(() -> calls.contains("onDownloadFailed404"));
        assertFalse(new File(DownloadTask.dir(app), "com.n.apk").exists());
        assertNull(started());
    }

    @Test
    public void deeplinkAdOpensTheDeeplinkLocallyOrAfterTheRemoteServiceFails() throws Exception {
        CommonActionHandler<BaseAdInfo> h = handler();
        later();
        // A deeplink without the remote flag opens locally at once, as an ACTION_VIEW intent
        // limited to the ad's package.
        h.handleClick(ad("{deeplink:'mimo://open?x=1',packageName:'com.d'}"), ClickAreaType.TYPE_PICTURE);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mimo://open?x=1", intent.getDataString());
        assertEquals("com.d", intent.getPackage());
        assertTrue(result);

        // The launch service never attaches (blank names): the local launch runs.
        result = null;
        later();
        // With handleDeeplinkViaMsaEnable the remote service is tried first and the result arrives
        // later, so it is polled.
        h.handleClick(ad("{deeplink:'mimo://remote',handleDeeplinkViaMsaEnable:true}"), ClickAreaType.TYPE_PICTURE);
        waitFor(() -> result != null);
        assertTrue(result);
        assertEquals("mimo://remote", started().getDataString());

        // The system refuses the bind: the local launch runs too.
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed"));
        result = null;
        later();
        h.handleClick(ad("{deeplink:'mimo://refused',handleDeeplinkViaMsaEnable:true}"), ClickAreaType.TYPE_PICTURE);
        waitFor(() -> result != null);
        assertTrue(result);
        assertEquals("mimo://refused", started().getDataString());
    }

    @Test
    public void clickChecksRejectBeforeAnyAction() throws Exception {
        CommonActionHandler<BaseAdInfo> h = handler();
        BaseAdInfo ad = ad("{deeplink:'mimo://x',clickAreaEvents:{picture:'CLICK_DISABLE'}}");
        later();
        // A null ad and a null area are each rejected without starting anything.
        h.handleClick(null, ClickAreaType.TYPE_BUTTON);
        h.handleClick(ad, null);
        h.handleClick(ad, ClickAreaType.TYPE_BUTTON); // inside the interval
        assertNull(started());
        // CLICK_DISABLE on picture blocks only that area; other areas stay enabled, and a null ad
        // is never enabled.
        assertFalse(h.isClickEnabled(ad, ClickAreaType.TYPE_PICTURE));
        assertTrue(h.isClickEnabled(ad, ClickAreaType.TYPE_BUTTON));
        assertFalse(h.isClickEnabled(null, ClickAreaType.TYPE_BUTTON));
        later();
        // A disabled area is refused even after the interval has passed.
        h.handleClick(ad, ClickAreaType.TYPE_PICTURE);
        assertNull(started());
        later();
        // The same ad on an enabled area, after the interval, opens its deeplink.
        h.handleClick(ad, ClickAreaType.TYPE_BUTTON);
        assertEquals("mimo://x", started().getDataString());
    }

    @Test
    public void deeplinkHandlerFallsBackToThePackage() throws Exception {
        install("com.e");
        // Succeeds for the installed com.e and starts its launcher; a null second argument or an
        // uninstalled package returns false and starts nothing.
        assertTrue(DeeplinkHandler.getInstance().open(app, "com.e", "com.e"));
        assertEquals("com.e", started().getComponent().getPackageName());
        assertFalse(DeeplinkHandler.getInstance().open(app, "com.e", null));
        assertFalse(DeeplinkHandler.getInstance().open(app, "", "com.missing"));
        assertNull(started());
    }

    @Test
    public void marketReceiverMapsErrorCodesForItsPackage() {
        // The receiver is bound to com.f; intents for other packages, and any intent after
        // release, must not reach the listener.
        MarketDownloadBroadcastReceiver receiver = new MarketDownloadBroadcastReceiver("com.f");
        receiver.setDownloadListener((DownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DownloadListener.class}, (p, m, a) -> {
                    // Records each call as its name plus its last argument, or the name alone when
                    // there are none.
                    calls.add(m.getName() + (a == null ? "" : a[a.length - 1]));
                    return null;
                }));
        // Each pair is {errorCode, value}, and the value goes into both progress and status. Per
        // the assertion, 2 maps to started, 5 with 40 to progress 40, 5 with -3 to paused, 3 to
        // install start, 4 to install success and -4 to install failed with -4, while -7 adds no
        // call besides the notification.
        int[][] sent = {{2, 0}, {5, 40}, {5, -3}, {3, 0}, {4, 0}, {-4, 0}, {-7, 0}};
        for (int[] s : sent) {
            receiver.onReceive(app, new Intent().putExtra("packageName", "com.f").putExtra("errorCode", s[0])
                    .putExtra("progress", s[1]).putExtra("status", s[1]));
        }
        receiver.onReceive(app, new Intent().putExtra("packageName", "com.g").putExtra("errorCode", 2));
        receiver.release();
        receiver.onReceive(app, new Intent().putExtra("packageName", "com.f").putExtra("errorCode", 2));
        assertEquals("[onDownloadStartednull, onDownloadProgress40, onDownloadPausednull, onInstallStart,"
                + " onInstallSuccess, onInstallFailed-4]", calls.stream().filter(c -> !c.startsWith("onPackage"))
                .collect(java.util.stream.Collectors.toList()).toString());
        // Each of the seven com.f intents sent before release notifies the package once; the com.g
        // intent and the one after release add none.
        assertEquals(7, calls.stream().filter(c -> c.equals("onPackageNotifiedcom.f")).count());
    }

    @Test
    public void activatePopupShowsOnceTracksAndLaunchesLocally() throws Exception {
        install("com.p");
        handler();
        ActivatePopupManager manager = ActivatePopupManager.getInstance();
        // Of the three entries, only 71 ever shows: 72 (second argument 0) and 73 (package not
        // installed) are asserted to show nothing and to track nothing.
        manager.addActivatePopup(ad("{id:71,upId:'tp',packageName:'com.p',handleDeeplinkViaMsaEnable:true,"
                + "activatePopup:{style:1,showMode:0}}"), 60000);
        manager.addActivatePopup(ad("{id:72,upId:'tx',packageName:'com.p',activatePopup:{}}"), 0);
        manager.addActivatePopup(ad("{id:73,upId:'tx',packageName:'com.gone',activatePopup:{}}"), 60000);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("com.p", ((TextView) dialog.findViewById(R.id.mimo_deeplink_tips_message)).getText().toString());
        dialog.findViewById(R.id.mimo_deeplink_tips_ok).performClick();
        // The launch service is absent, so the local path starts the app.
        assertEquals("com.p", started().getComponent().getPackageName());
        waitFor(() -> !dialog.isShowing() && PopupQueue.isEmpty());
        // At least four events carry tagId=tp once the popup flow ends.
        waitFor(() -> server.events().stream().filter(e -> e.contains("tagId=tp")).count() >= 4);
        // Only one dialog was shown in total, so the popup appeared once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(tracked("tagId=tx"));
    }
}
