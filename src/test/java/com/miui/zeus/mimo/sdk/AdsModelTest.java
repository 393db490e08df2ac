/*
 * Robolectric tests cover ad-side models and helpers: event reporting as one GET per call to a
 * local AnalyticsServer, the video disk cache and its MSA store, cache download callbacks, the
 * DiagnosisLogger report, StepResult messages and BaseAdInfo rules. Each test starts its own
 * server and sets the server URL property, and tearDown clears both, so event counts are per test.
 * Helpers poll for asynchronous results, toggle the app's debuggable flag and take the last error
 * log line under the blank tag as the diagnosis report.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;
import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.track.AdEvent;
import com.xiaomi.onetrack.stub.AnalyticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdsModelTest {
    /**
     * A single diagnosis step, reused by every test that records or checks an error.
     */
    private static final DiagnosisStep STEP = DiagnosisStep.KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE;
    /**
     * Created anew for each test instance, so server.events() holds only this test's requests.
     */
    private final AnalyticsServer server = new AnalyticsServer();
    private Context app;
    private String url;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        url = server.start();
        System.setProperty("mimo.server.url", url);
    }

    @After
    public void tearDown() {
        System.clearProperty("mimo.server.url");
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 200 rounds, about 10 s, then fails if the condition is still
        // false.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    // waits for n GETs, then checks each expected query text is one of them
    private List<String> events(int n, String... expected) throws InterruptedException {
        // Waits for at least n requests but then requires exactly n, so an extra request fails the
        // test; each expected string is a regex that must match a whole query string.
        await(() -> server.events().size() >= n);
        List<String> events = new ArrayList<>(server.events());
        assertEquals(n, events.size());
        for (String e : expected) {
            assertTrue(e + " in " + events, events.stream().anyMatch(s -> s.matches(e)));
        }
        return events;
    }

    private static BaseAdInfo ad(String json) throws Exception {
        return new BaseAdInfo(new JSONObject(json));
    }

    private void setDebug(boolean on) {
        ApplicationInfo info = app.getApplicationInfo();
        // Sets or clears FLAG_DEBUGGABLE on the application's ApplicationInfo; the diagnosis
        // report appears only while it is set.
        info.flags = on ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    // DiagnosisLogger logs its report as an error under its (blank) tag
    private static String lastReport() {
        String report = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            // Keeps the last ERROR-level message, or an empty string when none was logged.
            report = item.type == Log.ERROR ? item.msg : report;
        }
        return report;
    }

    @Test
    public void eventTrackingSendsOneGetPerCall() throws Exception {
        BaseAdInfo ad = ad("{upId:'up1', adConfig:{k:1}}");
        // With the property cleared, these two calls must send nothing, since exactly six requests
        // arrive afterwards.
        System.clearProperty("mimo.server.url");
        AdEventReporter.report(AdEvent.VIDEO_START, ad);
        AdEventTracker.track("c", "a", 1);
        System.setProperty("mimo.server.url", url);
        AdEventReporter.report(AdEvent.VIDEO_START, ad);
        // The error adds its code as reason and its message, URL-encoded, as detail: a space
        // becomes + and & becomes %26.
        AdEventReporter.report(AdEvent.PIC_FINISH, ad, AdError.create(3, "bad file&x"));
        // A null event or a null ad sends nothing.
        AdEventReporter.report(null, ad);
        AdEventReporter.report(AdEvent.PIC_START, null);
        AdEventTracker.track("t", "cfg", "cat", "act", "http://h/v?a=b", 11L, "r", "d");
        AdEventTracker.track("t", "cfg", "cat", "act", 12L, "r", "d");
        // Null and empty values are left out of the query, so adConfig and category vanish here.
        AdEventTracker.track("t", null, "", "act", 13L, "ex");
        AdEventTracker.track("cat", "act", 15L);
        // Six requests: two reports plus four track calls, with the two null cases adding none.
        // Fields keep the order tagId, adConfig, category, action, url, time, reason, detail, and
        // the adConfig JSON is percent-encoded.
        events(6,
                "tagId=up1&adConfig=%7B%22k%22%3A1%7D&category=AD_EVENT&action=VIDEO_START&time=\\d+",
                "tagId=up1&.*&action=PIC_FINISH&time=\\d+&reason=3&detail=bad\\+file%26x",
                "tagId=t&adConfig=cfg&category=cat&action=act&url=http%3A%2F%2Fh%2Fv%3Fa%3Db&time=11&reason=r&detail=d",
                "tagId=t&adConfig=cfg&category=cat&action=act&time=12&reason=r&detail=d",
                "tagId=t&action=act&time=13&reason=ex",
                "category=cat&action=act&time=15");
    }

    @Test
    public void videoCacheFindsRestoresEvictsAndChecks() throws Exception {
        VideoDiskCache disk = VideoDiskCache.getInstance();
        CacheManager manager = VideoCacheManager.getInstance().getCacheManager();
        String cached = "http://cdn/cached.mp4";
        // The cache entry is a file in the cache dir named by getCacheKey.
        File entry = new File(app.getCacheDir(), disk.getCacheKey(cached));
        entry.getParentFile().mkdirs();
        Files.write(entry.toPath(), new byte[] {1});
        // A one-byte file under the key is enough for the path lookup, getCachedFile and hasCache.
        assertEquals(entry.getAbsolutePath(), VideoCacheManager.getInstance().getLocalPath(cached, false));
        assertEquals(entry, disk.getCachedFile(cached));
        assertTrue(manager.hasCache(cached, false));

        // missing locally, kept by MSA: found only when MSA is asked
        String msa = "http://cdn/msa.mp4";
        // MSA's copy lives under files/msa_disk_lru_cache with the same key.
        File store = new File(app.getFilesDir(), "msa_disk_lru_cache/" + disk.getCacheKey(msa));
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), "video".getBytes(StandardCharsets.UTF_8));
        assertNull(disk.getCachedFile(msa));
        assertFalse(manager.hasCache(msa, false));
        // Asking MSA copies its entry into the local cache, so the plain check succeeds
        // afterwards.
        File restored = disk.getCachedFile(msa, true);
        assertEquals("video", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
        assertTrue(manager.hasCache(msa, false));

        manager.evictFile(msa);
        // Eviction removes the MSA copy asynchronously.
        await(() -> !store.exists());
        // nothing anywhere: MSA has no entry, so still null
        assertNull(disk.getCachedFile("http://cdn/none.mp4", true));
        // a stale temp file is dropped by a non-committing check
        File tmp = new File(disk.getFilePath(cached));
        // A file at getFilePath's path counts as a temp file next to the committed entry.
        Files.write(tmp.toPath(), new byte[] {2});
        // A non-committing check still reports the committed entry and deletes the temp file.
        assertTrue(manager.hasCache(cached, false));
        assertFalse(tmp.exists());
    }

    /**
     * Records callbacks in order as "ok" or "fail" plus the url, so a single string compare checks
     * the whole sequence.
     */
    private static class Listener implements CacheManager.CacheListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onSuccess(String url) {
            calls.add("ok " + url);
        }

        @Override
        public void onFailure(String url) {
            calls.add("fail " + url);
        }
    }

    @Test
    public void downloadCallbackCommitsOrRecordsFailure() throws Exception {
        setDebug(true);
        // Clears any diagnosis state left behind by another test.
        DiagnosisLogger.getInstance().setDiagnosis(null);
        final DownloadCallback[] callback = new DownloadCallback[1];
        final List<String> paths = new ArrayList<>();
        // The downloader keeps the callback the manager hands it and records target paths without
        // downloading anything.
        CacheManager manager = new CacheManager(VideoDiskCache.getInstance(), new CacheDownloader() {
            @Override
            public void setCallback(DownloadCallback c) {
                callback[0] = c;
            }

            @Override
            public void download(String url, String path, DownloadInfo info) {
                paths.add(path);
            }
        });
        Listener listener = new Listener();
        manager.addListener(listener);
        String url = "http://cdn/new.mp4";
        DownloadInfo info = new DownloadInfo("slotOk", "cfg", true);
        // An MSA copy of the url exists before the download; a successful commit is expected to
        // remove it.
        File store = new File(app.getFilesDir(), "msa_disk_lru_cache/" + VideoDiskCache.getInstance().getCacheKey(url));
        store.getParentFile().mkdirs();
        Files.write(store.toPath(), new byte[] {1});
        manager.requestLoad(url, info);
        // A second request for the same pending url starts no new download.
        manager.requestLoad(url, info);
        assertEquals(1, paths.size());
        // Writes two bytes to the temp path as the downloaded content; success commits them, so
        // the cached file is 2 bytes long.
        Files.write(new File(paths.get(0)).toPath(), new byte[] {7, 7});
        callback[0].onDownloadSuccess(url, info, 5L);
        assertEquals(2, new File(manager.getCachedFile(url, false)).length());
        await(() -> !store.exists());

        // commit without a temp file, then a downloader failure: both fail for the slot
        String lost = "http://cdn/lost.mp4";
        DownloadInfo bad = new DownloadInfo("slotBad", "cfg", false);
        // Success with no temp file for lost.mp4 still fails for the listener and reports the step
        // with a no-file reason.
        callback[0].onDownloadSuccess(lost, bad, 6L);
        // The reason joins the step text with the throwable's message, and the detail is the
        // prefix plus that message: "net " and "reset" give net+reset once encoded.
        callback[0].onDownloadFailure(lost, bad, 7L, new StepResult(STEP, "net ", new Throwable("reset")));
        assertEquals("[ok " + url + ", fail " + lost + ", fail " + lost + "]", listener.calls.toString());
        // Three events: success at time 5, the missing-file failure at 6 and the downloader
        // failure at 7.
        events(3, "tagId=slotOk&adConfig=cfg&time=5",
                "tagId=slotBad&adConfig=cfg&action=" + STEP + "&url=http.*lost.mp4&time=6&reason=.*no\\+file.*",
                "tagId=slotBad&.*&time=7&reason=Could\\+not\\+commit.*%3A\\+reset&detail=net\\+reset");
        // Only the failed slot appears in the report; the successful slotOk is left out.
        DiagnosisLogger.getInstance().markError();
        DiagnosisLogger.getInstance().reportStatus();
        assertTrue(lastReport().contains("slotBad"));
        assertTrue(lastReport().contains(STEP.getThrowableReason("reset")));
        assertFalse(lastReport().contains("slotOk"));
        // Cleans the shared singleton for later tests.
        DiagnosisLogger.getInstance().removePrimaryEntries("slotBad");
    }

    @Test
    public void diagnosisLoggerReportsOnlyInDebug() throws Exception {
        DiagnosisLogger logger = DiagnosisLogger.getInstance();
        setDebug(false);
        // Recorded while not debuggable, and expected to stay out of the later report as well.
        ErrorRecorder.record("offTag", ErrorEntry.of(STEP, "off"));
        logger.setDiagnosis(new DiagnosisState(STEP, ErrorEntry.of(STEP, "off")));
        // Not debuggable, so nothing is logged at ERROR under the blank tag.
        logger.reportStatus();
        assertEquals("", lastReport());

        setDebug(true);
        logger.setDiagnosis(null);
        // Entries come from two sources: ErrorRecorder primaries for tagA and tagB, and a
        // secondary entry for tagC.
        ErrorRecorder.record("tagA", ErrorEntry.of(STEP, "disk full"));
        ErrorRecorder.record("tagB", ErrorEntry.of(STEP, 5, "io"));
        logger.addSecondaryEntry("tagC", ErrorEntry.of(STEP));
        // markError then reportStatus logs a report naming every tag, with the step's reason and
        // suggestion.
        logger.markError();
        logger.reportStatus();
        String report = lastReport();
        assertTrue(report, report.contains("tagA") && report.contains("tagB") && report.contains("tagC"));
        assertTrue(report.contains(STEP.getThrowableReason("disk full")) && report.contains(STEP.getSuggest()));
        assertFalse(report.contains("offTag"));

        // With a diagnosis state set, the report describes that state instead of the recorded tag
        // entries.
        logger.setDiagnosis(new DiagnosisState(STEP, ErrorEntry.of(STEP, "no space")));
        logger.reportStatus();
        assertTrue(lastReport().contains(STEP.getThrowableReason("no space")));
        assertFalse(lastReport().contains("tagA"));
        // Exactly two GETs arrive during this test, and at least one carries only a time field.
        events(2, "time=\\d+");
        // Resets the singleton so other tests see no leftover entries.
        logger.setDiagnosis(null);
        logger.removePrimaryEntries("tagA");
        logger.removePrimaryEntries("tagB");
        logger.removeSecondaryEntries("tagC");
    }

    @Test
    public void stepResultBuildsMessage() {
        Throwable t = new Throwable("eof");
        assertEquals("read", new StepResult(STEP, "read").buildMessage());
        // The text and the throwable's message are joined directly; the trailing space in "read "
        // gives the gap.
        assertEquals("read eof", new StepResult(STEP, "read ", t).buildMessage());
        // the detail prefixes are blank ciphered strings: every type gives "code" + "info"
        for (String type : new String[] {StepResult.TYPE_PRIMARY, StepResult.TYPE_SECONDARY, "other"}) {
            assertEquals("read404gone",
                    new StepResult(STEP, "read", new StepResult.ResultDetail(404, "gone", type)).buildMessage());
        }
        // An empty info leaves just the code after the text.
        assertEquals("read404", new StepResult(STEP, "read", new StepResult.ResultDetail(404, "", "x")).buildMessage());
        // A null detail adds nothing.
        assertEquals("read", new StepResult(STEP, "read", (StepResult.ResultDetail) null).buildMessage());
    }

    @Test
    public void baseAdInfoRules() throws Exception {
        BaseAdInfo ad = ad("{targetType:2, adStyle:'native', jumpTargetType:null, skipDelay:5000,"
                + " clickAreaEvents:{button:'CLICK_DISABLE', icon:'NOPE'}, toolTipBoxAreas:['video'],"
                + " dspName:'DSP', adMark:'Ad', activatePopup:{style:1}}");
        // An unknown event name such as NOPE, and an area with no entry, both map to DEFAULT.
        assertEquals(ClickEventType.CLICK_DISABLE, ad.typeOf(ClickAreaType.typeOf("button")));
        assertEquals(ClickEventType.DEFAULT, ad.typeOf(ClickAreaType.TYPE_ICON));
        assertEquals(ClickEventType.DEFAULT, ad.typeOf(ClickAreaType.TYPE_VIDEO));
        assertTrue(ad.isToolTipBoxArea("video"));
        assertFalse(ad.isToolTipBoxArea("button"));
        // With skipDelay 5000 the first argument must reach 5000, unless it equals the second
        // (3000, 3000 is true); a second argument of 0 gives false even at 9000.
        assertFalse(ad.isShowSkipButton(4999, 30000));
        assertTrue(ad.isShowSkipButton(5000, 30000));
        assertTrue(ad.isShowSkipButton(3000, 3000));
        assertFalse(ad.isShowSkipButton(9000, 0));
        // The mark is dspName and adMark joined by a space; with no dsp only the mark remains, and
        // empty JSON gives an empty string.
        assertEquals("DSP Ad", ad.getAdMarkSpannable().toString());
        // targetType 2 makes an app download ad, adStyle native a native ad, and an activatePopup
        // object turns on the popup.
        assertTrue(ad.isAppDownloadAd() && ad.isNativeAd() && ad.isPopupActivate());
        assertFalse(ad.isTemplateIconAd());
        // A JSON null for jumpTargetType reads back as null.
        assertNull(ad.getJumpTargetType());
        assertEquals(1, ad.getActivatePopupStyle());

        // Without skipDelay no skip button shows, and a non-object activatePopup does not turn on
        // the popup.
        BaseAdInfo plain = ad("{targetType:1, adStyle:'templateIcon', adMark:'Ad', activatePopup:'x'}");
        assertFalse(plain.isShowSkipButton(60000, 30000));
        assertEquals("Ad", plain.getAdMarkSpannable().toString());
        assertTrue(plain.isTemplateIconAd());
        assertFalse(plain.isAppDownloadAd() || plain.isNativeAd() || plain.isPopupActivate());
        assertEquals("", ad("{}").getAdMarkSpannable().toString());
    }
}
