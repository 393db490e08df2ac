/*
 * Runs both SDKs end to end inside one Robolectric test, printing what each public entry point
 * returns rather than asserting on it. run hands the Robolectric application to both SDKs' context
 * holders, starts an AnalyticsServer on loopback and publishes its URL under both SDKs' property
 * names. It then calls five section methods in a fixed order, all sharing the application, one
 * focused activity and the server. Later sections see what earlier ones changed: ads sets
 * FLAG_DEBUGGABLE on the shared ApplicationInfo and never clears it. The server is stopped in a
 * finally block.
 */
package com.miui.zeus.mimo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.miui.systemAdSolution.landingPageV2.listener.IDownloadListener;
import com.miui.zeus.mimo.sdk.action.CommonActionHandler;
import com.miui.zeus.mimo.sdk.base.BaseMimoDownloadListener;
import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.track.AdEvent;
import com.xiaomi.gamecenter.sdk.utils.SocketTouch;
import com.xiaomi.onetrack.cache.EventCache;
import com.xiaomi.onetrack.cache.EventCacheWriter;
import com.xiaomi.onetrack.cache.EventFileStore;
import com.xiaomi.onetrack.cloudconfig.ConfigCache;
import com.xiaomi.onetrack.cloudconfig.ConfigManager;
import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.storage.EventStore;
import com.xiaomi.onetrack.storage.event.EventPayload;
import com.xiaomi.onetrack.storage.upload.UploadScheduler;
import com.xiaomi.onetrack.stub.AnalyticsServer;
import com.xiaomi.onetrack.util.TaskExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the host app: starts both SDKs against the loopback stand-in server and runs each job once. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * The only test method; the sections run in this order because they share the application, the
     * activity and the server's growing list of received events.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each SDK keeps its own context holder, so both are filled before any section runs;
        // AdEventTracker, for one, returns without sending anything while AppContext has no
        // context.
        AppContext.setContext(app);
        com.xiaomi.onetrack.core.AppContext.init(app, "example-app");
        AnalyticsServer server = new AnalyticsServer();
        String url = server.start();
        // Both properties are set before the first section, so every request the sections trigger
        // can reach this one server, whose events() the sections print.
        System.setProperty("mimo.server.url", url);
        System.setProperty("onetrack.server.url", url);
        // setup() takes the activity through create, start and resume, and window focus is added
        // on top; this same activity hosts the views of every later section.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        try {
            foundation(app, activity, server);
            ads(app, activity, server);
            actionsPopups(app, activity, server);
            views(app, activity, server);
            onetrack(app, activity, server);
        } finally {
            // Runs even when a section throws, so the server is always stopped at the end of the
            // test.
            server.stop();
        }
    }

    /**
     * Exercises the low-level helpers in one pass: service binding, a Parcel round trip, location,
     * package name resolution, view lookup and the SocketTouch device utilities, printing each
     * result.
     */
    private static void foundation(Application app, Activity activity, AnalyticsServer server) throws Exception {
        // 1. ServiceConnector: the bound binder cannot be attached (blank asInterface name), so the wait ends with null
        IDownloadListener.Stub listener = new IDownloadListener.Stub() { };
        // The intent names a component inside this app so the shadow application can map exactly
        // this intent to the listener binder.
        Intent bind = new Intent().setComponent(new ComponentName(app, "MsaService"));
        // From here on, a bindService with this intent is answered with the listener object as the
        // service binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), listener);
        // With direct calls on, onServiceConnected runs inside bindService itself rather than
        // being posted to the main looper, which nothing here idles while the connector waits on a
        // background thread.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        // The connector is generic over its result type and the interface class it attaches;
        // convert turns the attached interface into that result.
        ServiceConnector<String, IDownloadListener> connector =
                new ServiceConnector<String, IDownloadListener>(app, IDownloadListener.class) {
                    public String convert(IDownloadListener service) { return "converted " + service; }
                };
        // Each callback only prints, so whichever failure path the connector takes shows up in the
        // output.
        connector.setListener(new ServiceConnector.ConnectionCallback() {
            public void onAttachError(Throwable e) { System.out.println("ServiceConnector attach error: " + e); }
            public void onBindFailed() { System.out.println("ServiceConnector bind failed"); }
            public void onError(Throwable e) { System.out.println("ServiceConnector error: " + e); }
            public void onTimeout() { System.out.println("ServiceConnector timeout"); }
        });
        // executeWithTimeout runs on the background executor and the future is bounded at 10
        // seconds, so a connector that never returns cannot hang the test; 300 is the connector's
        // own timeout argument.
        System.out.println("ServiceConnector result: " + ThreadPools.BACKGROUND_EXECUTOR
                .submit(() -> connector.executeWithTimeout(bind, 300)).get(10, TimeUnit.SECONDS));
        // Switched back so later bindService calls are posted to the looper as usual.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
        // 2. DownloadRequest through a Parcel and ParcelableBinder.CREATOR
        DownloadRequest request = new DownloadRequest(
                new ParcelableBinder.ConfigRecord("a", "b", "c", "d", "e", "f", "g", "h"), listener, true, "req-1", 5,
                true, false, new DownloadRequest.ConnectionFlags(false, true),
                new DownloadRequest.DownloadInfo("id", "app", "http://cdn/app.apk", "/sdcard/app.apk", 10L, "md5"), 3, 9);
        // The request is written into and read back from a single Parcel.
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would begin reading where writing
        // ended.
        parcel.setDataPosition(0);
        // Read through ParcelableBinder.CREATOR and cast, so this line depends on that creator
        // producing a DownloadRequest for data written by DownloadRequest.
        DownloadRequest back = (DownloadRequest) ParcelableBinder.CREATOR.createFromParcel(parcel);
        // Recycled as soon as reading is done; nothing below touches the Parcel again.
        parcel.recycle();
        DownloadReport report = back.toReport();
        // same binder compares by identity whether the binder read back is the very listener
        // object that was written.
        System.out.println("DownloadRequest back: id=" + back.getRequestId() + " flags=" + back.getFlags().toJson()
                + " info=" + back.getDownloadInfo().toJson() + " report progress/total=" + report.progress + "/" + report.total
                + " part1=" + report.info.getPart1() + " same binder=" + (back.getBinder() == listener));
        // 3. LocationHelper
        System.out.println("LocationHelper last: " + LocationHelper.getInstance().getLastLocation());
        // The callback only prints if LocationHelper calls it; nothing here waits for it.
        LocationHelper.getInstance().requestLocation(l -> System.out.println("LocationHelper callback: " + l));
        // 4. PackageResolver
        System.out.println("PackageResolver: '" + PackageResolver.resolvePackageName(app) + "'");
        // 5. ViewUtils on the deeplink tips layout
        View tips = ViewUtils.inflateViewFromContext(activity, R.layout.mimo_template_deeplink_tips_view);
        // The inflated view becomes the content so findViewInActivity can reach its children
        // through the activity as well as through the view.
        activity.setContentView(tips);
        // isVisibleRatio is asked whether at least a 0.5 share of the tips view counts as visible.
        System.out.println("ViewUtils ok=" + ViewUtils.findViewInActivity(activity, R.id.mimo_deeplink_tips_ok)
                + " message=" + ViewUtils.findViewInView(tips, R.id.mimo_deeplink_tips_message)
                + " visible=" + ViewUtils.isVisibleRatio(tips, 0.5) + " booleanTag=" + ViewUtils.getBooleanTag(tips));
        // setBooleanTag can throw IllegalArgumentException here; catching it keeps the rest of the
        // section running.
        try {
            ViewUtils.setBooleanTag(tips, true);
        } catch (IllegalArgumentException e) {
            System.out.println("ViewUtils setBooleanTag (tag key 0): " + e.getMessage());
        }
        // 6. SocketTouch
        System.out.println("SocketTouch pad=" + SocketTouch.isPad(app) + " miui=" + SocketTouch.isMiui(app)
                + " xspace=" + SocketTouch.supportsXSpace(app) + "/" + SocketTouch.isInXSpace(app)
                + " uuid=" + SocketTouch.generateUuid() + " key=" + SocketTouch.buildDeviceKey("imei", "oaid")
                + " random=" + SocketTouch.randomInt(10) + " time=" + SocketTouch.currentTimestamp()
                + " cents=" + SocketTouch.formatCents(1200) + "/'" + SocketTouch.formatCents(1234) + "'"
                + " sha1=" + SocketTouch.sha1Short("abc"));
        // difftime is stored as a string, and commit() writes synchronously, so the next
        // currentTimestamp call already runs with the value in place.
        app.getSharedPreferences("gamecenter_sdk", Context.MODE_PRIVATE).edit().putString("difftime", "60000").commit();
        System.out.println("SocketTouch time with difftime 60000: " + SocketTouch.currentTimestamp());
        // Robolectric's package has no signature, as an installed app always has
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        // Reads back the signature just placed on the mutable package info for this app's own
        // package.
        System.out.println("SocketTouch signature: "
                + Arrays.toString(SocketTouch.getPackageSignatureInfo(app, app.getPackageName())));
    }

    /**
     * Covers the ad-facing parts: tracking, video caching, diagnosis logging, step messages and
     * BaseAdInfo rules, mostly on one ad parsed from JSON.
     */
    private static void ads(Application app, Activity activity, AnalyticsServer server) throws Exception {
        // org.json's parser accepts the unquoted keys and single-quoted strings used throughout
        // these ad definitions.
        BaseAdInfo ad = new BaseAdInfo(new JSONObject("{upId:'slot1', targetType:2, adStyle:'native', skipDelay:5000,"
                + " clickAreaEvents:{button:'CLICK_DISABLE'}, toolTipBoxAreas:['video'], dspName:'DSP', adMark:'Ad',"
                + " activatePopup:{style:1}}"));
        // 1. event tracking: one GET /track each
        AdEventReporter.report(AdEvent.VIDEO_START, ad, AdError.create(3, "slow"));
        // The eight-argument form fills every field, so the query also carries url, and time is
        // sent as time=1.
        AdEventTracker.track("slot1", "cfg", "cat", "act", "http://landing", 1L, "reason", "detail");
        // The six-argument form passes extra as reason and leaves url and detail null, so neither
        // appears in the query.
        AdEventTracker.track("slot1", "cfg", "cat", "act", 2L, "extra");
        // 2. video cache: MSA restore, hasCache, evict; a download committed through the callback
        VideoDiskCache disk = VideoDiskCache.getInstance();
        // The manager from VideoCacheManager is the shared one; the loader built below is a
        // separate CacheManager over the same disk cache.
        CacheManager videoCache = VideoCacheManager.getInstance().getCacheManager();
        String url = "http://cdn/ad.mp4";
        // A three-byte file is placed under msa_disk_lru_cache with the URL's cache key before any
        // lookup; the two getCachedFile calls below differ only in their second argument.
        File msa = new File(app.getFilesDir(), "msa_disk_lru_cache/" + disk.getCacheKey(url));
        // Needed first because Files.write does not create missing parent directories.
        msa.getParentFile().mkdirs();
        Files.write(msa.toPath(), new byte[] {1, 2, 3});
        System.out.println("cached=" + disk.getCachedFile(url) + " restored=" + disk.getCachedFile(url, true)
                + " hasCache=" + videoCache.hasCache(url, false));
        // Evicted after the print so the URL is no longer cached for the steps that follow.
        videoCache.evictFile(url);
        // A one-element array lets the anonymous downloader keep the callback handed to it, since
        // captured locals must be effectively final.
        final DownloadCallback[] callback = new DownloadCallback[1];
        CacheManager loader = new CacheManager(disk, new CacheDownloader() {
            public void setCallback(DownloadCallback c) { callback[0] = c; }
            // Writes one byte to the requested path and reports success at once on the same
            // thread, so any commit happens as soon as download is called.
            public void download(String u, String path, DownloadInfo info) {
                try { Files.write(new File(path).toPath(), new byte[] {9}); } catch (Exception e) { throw new RuntimeException(e); }
                callback[0].onDownloadSuccess(u, info, System.currentTimeMillis());
            }
        });
        loader.addListener(new CacheManager.CacheListener() {
            public void onSuccess(String u) { System.out.println("downloaded " + u); }
            public void onFailure(String u) { System.out.println("download failed " + u); }
        });
        // The fake downloader serves this load; getCachedFile is asked right away, without
        // waiting.
        loader.requestLoad("http://cdn/new.mp4", new DownloadInfo("slot1", "cfg", false));
        System.out.println("new.mp4 -> " + loader.getCachedFile("http://cdn/new.mp4", false));
        // 3. diagnosis report (debug = host app debuggable)
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        DiagnosisStep step = DiagnosisStep.KEY_FAIL_WHEN_DOWNLOAD_COMMIT_FILE_CACHE;
        // Three entries for the same step: one with a message, one with a code and message, and a
        // bare one added as a secondary entry.
        ErrorRecorder.record("slot1", ErrorEntry.of(step, "disk full"));
        ErrorRecorder.record("slot2", ErrorEntry.of(step, 5, "io"));
        DiagnosisLogger.getInstance().addSecondaryEntry("slot3", ErrorEntry.of(step));
        // reportStatus runs twice, once after markError and once after setDiagnosis, so both
        // states reach the log.
        DiagnosisLogger.getInstance().markError();
        DiagnosisLogger.getInstance().reportStatus();
        DiagnosisLogger.getInstance().setDiagnosis(new DiagnosisState(step, ErrorEntry.of(step, "no space")));
        DiagnosisLogger.getInstance().reportStatus();
        // ShadowLog keeps the log calls made so far; only ERROR-level items for this tag are
        // printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            if (item.type == android.util.Log.ERROR) System.out.println("diagnosis log:" + item.msg);
        }
        // 4. step results
        System.out.println(new StepResult(step, "read").buildMessage() + " | "
                + new StepResult(step, "read ", new Throwable("eof")).buildMessage() + " | "
                + new StepResult(step, "read", new StepResult.ResultDetail(404, "gone", StepResult.TYPE_PRIMARY)).buildMessage());
        // 5. ad rules
        System.out.println("button=" + ad.typeOf(ClickAreaType.TYPE_BUTTON) + " tooltip(video)=" + ad.isToolTipBoxArea("video")
                + " skip@5s=" + ad.isShowSkipButton(5000, 30000) + " mark=" + ad.getAdMarkSpannable()
                + " download=" + ad.isAppDownloadAd() + " native=" + ad.isNativeAd()
                + " templateIcon=" + ad.isTemplateIconAd() + " popup=" + ad.isPopupActivate());
        // Tracking requests run on the background executor, so a wall-clock pause lets them reach
        // the server before its events are printed.
        Thread.sleep(1000);
        System.out.println("tracked: " + server.events());
    }

    /**
     * Drives CommonActionHandler through its click paths, then ActivatePopupManager, against a
     * registered launcher app and an APK served by the loopback server, printing each activity
     * started.
     */
    private static void actionsPopups(Application app, Activity activity, AnalyticsServer server) throws Exception {
        String url = System.getProperty("mimo.server.url");
        // 4096 zero bytes at /app.apk give the download path in 1c a file to fetch.
        server.putFile("/app.apk", new byte[4096]);
        // an installed app "com.demo.installed" with a launcher activity
        ComponentName main = new ComponentName("com.demo.installed", "com.demo.installed.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A MAIN/LAUNCHER filter on a registered activity lets the package manager resolve a
        // launch intent for com.demo.installed.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        Looper looper = Looper.getMainLooper();
        // One handler serves every click in 1a to 1e, so state from one click, such as the click
        // interval, carries into the next.
        CommonActionHandler<BaseAdInfo> handler = new CommonActionHandler<>(app);
        handler.setActionCallback(ok -> System.out.println("action callback: " + ok));
        // A dynamic proxy implements every BaseMimoDownloadListener method at once, printing the
        // method name and first argument; it returns null for each, which suits only void or
        // object return types.
        handler.setDownloadListener((BaseMimoDownloadListener) Proxy.newProxyInstance(
                SdkExample.class.getClassLoader(), new Class[]{BaseMimoDownloadListener.class},
                (p, m, a) -> { System.out.println("download listener: " + m.getName() + (a == null ? "" : " " + a[0])); return null; }));
        // 1a. installed app, SDK popup asked for: tips dialog, then OK starts the app
        shadowOf(looper).idleFor(Duration.ofSeconds(2)); // the fake clock starts inside the 1 s click interval
        handler.handleClick(new BaseAdInfo(new JSONObject("{targetType:2,packageName:'com.demo.installed',showSdkPopup:true,"
                + "toolTipBoxAreas:['button']}")), ClickAreaType.TYPE_BUTTON);
        // getLatestDialog is the dialog the click just showed; its OK view is clicked as a user
        // would.
        Dialog tips = ShadowDialog.getLatestDialog();
        System.out.println("tips dialog showing: " + tips.isShowing());
        tips.findViewById(R.id.mimo_deeplink_tips_ok).performClick();
        // getNextStartedActivity removes and returns the oldest started intent not yet read, so
        // each print shows the start caused by the step just before it.
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        // 1b. not installed, with a landing page: the SDK's landing page opens
        shadowOf(looper).idleFor(Duration.ofSeconds(2));
        handler.handleClick(new BaseAdInfo(new JSONObject("{targetType:2,packageName:'com.demo.web',landingPageUrl:'"
                + url + "/landing'}")), ClickAreaType.TYPE_PICTURE);
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        // 1c. not installed, no landing page: the APK is downloaded from the loopback server, then installed
        shadowOf(looper).idleFor(Duration.ofSeconds(2));
        handler.handleClick(new BaseAdInfo(new JSONObject("{targetType:2,packageName:'com.demo.apk',actionUrl:'"
                + url + "/app.apk'}")), ClickAreaType.TYPE_BUTTON);
        // The download runs on a real thread, so wall-clock time is needed first; idle() then runs
        // whatever it posted to the main looper.
        Thread.sleep(1500);
        shadowOf(looper).idle();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        // 1d. deeplink ad
        shadowOf(looper).idleFor(Duration.ofSeconds(2));
        handler.handleClick(new BaseAdInfo(new JSONObject("{deeplink:'demo://open/item/1'}")), ClickAreaType.TYPE_PICTURE);
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        // 1e. the checks
        BaseAdInfo disabled = new BaseAdInfo(new JSONObject("{deeplink:'demo://x',clickAreaEvents:{picture:'CLICK_DISABLE'}}"));
        // A null ad is passed without any wait since the last click.
        handler.handleClick(null, ClickAreaType.TYPE_PICTURE);
        handler.handleClick(disabled, ClickAreaType.TYPE_BUTTON); // inside the click interval
        shadowOf(looper).idleFor(Duration.ofSeconds(2));
        // Two seconds later the same ad is clicked with no area; the single print below covers all
        // three calls.
        handler.handleClick(disabled, null);
        // picture enabled asks isClickEnabled about the area that clickAreaEvents marks
        // CLICK_DISABLE.
        System.out.println("after null ad / interval / null area: started " + shadowOf(app).getNextStartedActivity()
                + ", picture enabled: " + handler.isClickEnabled(disabled, ClickAreaType.TYPE_PICTURE));
        // release is followed by a count of receivers still registered on the application, showing
        // what it leaves behind.
        handler.release();
        System.out.println("receivers after release: " + shadowOf(app).getRegisteredReceivers().size());
        // 2. activation popup for the installed app; OK launches it locally (no launch service)
        ActivatePopupManager manager = ActivatePopupManager.getInstance();
        BaseAdInfo popupAd = new BaseAdInfo(new JSONObject("{id:5,upId:'popup-slot',packageName:'com.demo.installed',"
                + "activatePopup:{style:0,showMode:1}}"));
        // The installed app's ad is registered with addAdInfo before its popup is queued, and
        // removeAdInfo later looks it up by package name.
        manager.addAdInfo(popupAd);
        manager.addActivatePopup(popupAd, 60000);
        // The second popup names a package with no activity registered in this section.
        manager.addActivatePopup(new BaseAdInfo(new JSONObject("{id:6,packageName:'com.demo.gone',activatePopup:{}}")), 60000);
        // 400 ms of looper time runs timers the manager posted; the sleep and idle() then pick up
        // work finished on other threads.
        shadowOf(looper).idleFor(Duration.ofMillis(400));
        Thread.sleep(1000);
        shadowOf(looper).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        System.out.println("activation popup showing: " + popup.isShowing());
        // OK on the popup is clicked, and idle() runs whatever the click posted before the started
        // activity is read.
        popup.findViewById(R.id.mimo_deeplink_tips_ok).performClick();
        shadowOf(looper).idle();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity() + ", popups shown: "
                + ShadowDialog.getShownDialogs().size() + ", removed ad: " + manager.removeAdInfo("com.demo.installed"));
        // A pause so background tracking requests land before the count is printed.
        Thread.sleep(500);
        System.out.println("tracking GETs so far: " + server.events().size());
    }

    /**
     * Renders three SDK views in the shared activity: a picture ad, a video ad and an interstitial
     * template, fed by a small PNG and an MP4 file written to the cache directory. One dynamic
     * proxy implements both listener interfaces and prints every call, so the output is the
     * sequence of callbacks.
     */
    private static void views(Application app, Activity activity, AnalyticsServer server) throws Exception {
        File png = new File(app.getCacheDir(), "views.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            image.eraseColor(0xFF43A047); // one solid green, so the picture ad shows
            // Quality 100 has no effect for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File mp4 = new File(app.getCacheDir(), "views.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // 64 zero bytes only need to exist; playback behaviour comes from the media info
            // registered below.
            out.write(new byte[64]);
        }
        // Robolectric's MediaPlayer plays any source it is told the duration of
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(mp4)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // 4000 is the media duration in milliseconds and 0 the preparation delay, so the player
        // reaches completion 4 s into playback.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // prints each listener / callback call
        Object printer = Proxy.newProxyInstance(app.getClassLoader(), new Class<?>[]{BaseVideoAdView.VideoAdListener.class,
                InterstitialTemplateCallback.class}, (p, m, a) -> {
                    // Object methods are answered without printing: equals is identity, hashCode
                    // is 0 and any other, such as toString, returns a fixed string.
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? (Object) 0 : "printer";
                    }
                    // Arguments are printed only for methods whose name contains Progress; every
                    // other call prints just its name.
                    System.out.println("views: " + m.getName() + (m.getName().contains("Progress") ? Arrays.toString(a) : ""));
                    return null;
                });

        // 1. picture ad: 2 s of picture mode
        TemplateVideoView picture = new TemplateVideoView(activity);
        // Each view replaces the previous content, so only one ad view is attached at a time.
        activity.setContentView(picture);
        picture.setOnVideoAdListener((BaseVideoAdView.VideoAdListener) printer);
        // Looper time is then advanced 3 s, one more than adControlDuration 2000, so timers for
        // the end of picture mode have run before the print.
        picture.setAdInfo(new BaseAdInfo(new JSONObject("{upId:'pic',imgLocalPath:'" + png + "',adControlDuration:2000}")));
        looper.idleFor(Duration.ofSeconds(3));
        System.out.println("views: picture mode " + picture.isPicMode() + ", image " + picture.getBackgroundImageView().getDrawable());

        // 2. video ad: play, unmute, pause, resume, end, release
        TemplateVideoView video = new TemplateVideoView(activity);
        activity.setContentView(video);
        video.setOnVideoAdListener((BaseVideoAdView.VideoAdListener) printer);
        video.setAdInfo(new BaseAdInfo(new JSONObject("{upId:'video',videoLocalPath:'" + mp4 + "'}")));
        // idle() runs pending main-looper work so the player is prepared before isPlaying is read.
        looper.idle();
        System.out.println("views: playing " + video.isPlaying());
        video.setMute(false);
        looper.idleFor(Duration.ofSeconds(1));
        video.pause();
        looper.idleFor(Duration.ofSeconds(1));
        video.resume();
        // Looper time drives playback: 1 s playing, 1 s paused, then 5 s, past the 4000 ms
        // duration, so completion is reported before release.
        looper.idleFor(Duration.ofSeconds(5));
        video.release();
        System.out.println("views: after release playing " + video.isPlaying());

        // 3. interstitial template: bind a video app ad, click the brand, play to the end page
        InterstitialTemplateView template = new InterstitialTemplateView(activity);
        activity.setContentView(template);
        // View, video flag and callback are all set before setAdInfo and bind.
        InterstitialTemplateBinder binder = new InterstitialTemplateBinder();
        binder.setTemplateView(template);
        binder.setVideoAd(true);
        binder.setCallback((InterstitialTemplateCallback) printer);
        binder.setAdInfo(new BaseAdInfo(new JSONObject("{upId:'tpl',targetType:2,templateAppName:'Brand',summary:'Summary',"
                + "appRatingScore:4.5,appCommentNum:'1k',appTags:['fun'],totalDownloadNum:'10M',apkSize:'20MB',appName:'App',"
                + "appDeveloper:'Dev',appVersion:'1.0',appPrivacy:'privacy',useAppElements:true,videoLocalPath:'" + mp4 + "'}")));
        // idle() after bind lets posted layout and playback work run before the text views are
        // read.
        binder.bind();
        looper.idle();
        System.out.println("views: " + template.getBrandView().getText() + " / " + template.getScoreView().getText() + " / "
                + template.getAppInfoView().getText() + " / " + template.getMarkView().getText() + " / " + template.getDownloadView().getText());
        // After the brand click, 5 s of looper time plays the 4 s video out; a null parent for the
        // media container shows it was removed for the end page.
        template.getBrandView().performClick();
        looper.idleFor(Duration.ofSeconds(5));
        System.out.println("views: media area removed " + (template.getImageVideoContainer().getParent() == null));
        // A pause so tracking requests sent from background threads are in the server's list.
        Thread.sleep(1000);
        System.out.println("views: tracked " + server.events());
    }

    // Analytics SDK: the blank database, file and intent names decide most outcomes
    private static void onetrack(Application app, Activity activity, AnalyticsServer server) throws Exception {
        BaseEvent event = new BaseEvent();
        event.parseBaseFields(new JSONObject("{\"eventName\":\"open\",\"priority\":0}"));
        // init receives the application before getInstance or any later cache call.
        EventCache.init(app);
        EventCache cache = EventCache.getInstance();
        // saveAsync returns at once, so the queries that follow may run before the save completes.
        cache.saveAsync(event);
        System.out.println("EventCache queryEvents: " + cache.queryEvents(0) + ", count: " + cache.count()
                + ", deleteByIds: " + cache.deleteByIds(new ArrayList<>(Arrays.asList(1L))));
        // encrypt's output is fed straight back into decrypt; the print shows whether the pair
        // round-trips.
        System.out.println("EventCache decrypt(encrypt): " + EventCache.decrypt(EventCache.encrypt("{\"a\":1}")));
        app.sendBroadcast(new Intent("")); // IntentReceiver -> UploadTrigger + UploadScheduler.flushNow()
        // idle() runs the broadcast delivery posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        EventCacheWriter writer = EventCacheWriter.getInstance();
        writer.writeAsync("open", "key", "value");
        writer.removeEvents("open");
        // Gives the async write and removal time to finish before reading.
        Thread.sleep(500);
        System.out.println("EventCacheWriter readEvents: " + EventCacheWriter.readEvents("open"));

        EventFileStore.write("open", "{\"a\":1}");
        // Gives the async write time to finish before reading.
        Thread.sleep(500);
        System.out.println("EventFileStore readEvents: " + EventFileStore.readEvents()
                + ", isMarkerAbsent: " + EventFileStore.isMarkerAbsent());
        EventFileStore.upload((name, data) -> System.out.println("EventFileStore upload: " + name + " " + data));
        // Enabled and marker flags are set after the upload and cleanup calls, then read back.
        EventFileStore.setEnabled(true);
        EventFileStore.cleanup(false);
        EventFileStore.setMarker(true);
        System.out.println("EventFileStore isEnabled: " + EventFileStore.isEnabled()
                + ", isMarkerAbsent: " + EventFileStore.isMarkerAbsent());

        server.putConfig("{\"\":{\"\":[{\"\":\"evt\"}]}}"); // the answer's keys are blank as the code reads them
        ConfigManager.getInstance().fetchAsync("evt");
        // A task queued on TaskExecutor after fetchAsync counts the latch down; if the executor
        // runs tasks in order on one thread, the wait also covers the fetch. It is capped at 15
        // seconds.
        CountDownLatch fetched = new CountDownLatch(1);
        TaskExecutor.execute(fetched::countDown);
        fetched.await(15, TimeUnit.SECONDS);
        // Prints the data of the stored evt entry and whether canFetch allows another fetch right
        // after.
        System.out.println("ConfigManager stored: " + ConfigCache.getInstance().getItem("evt").data
                + ", canFetch: " + ConfigManager.canFetch("evt"));

        EventStore.init(app);
        EventStore store = EventStore.getInstance();
        // Insert, deletion of old rows and a status update on id 1 are issued in a row before
        // anything is read back.
        store.insertAsync(event);
        store.deleteOld();
        store.updateStatus(new ArrayList<>(Arrays.asList(1)));
        System.out.println("EventStore loadEvents: " + store.loadEvents() + ", count: " + store.count()
                + ", deleteByIds: " + store.deleteByIds(new ArrayList<>(Arrays.asList(1)))
                + ", isDue(level 1, 2 min old): " + store.isDue(120000, 0, 1));

        // The fourth argument nests an events array whose items are JSON strings, so each event's
        // data is itself escaped JSON.
        EventPayload payload = new EventPayload("appId", "DE", "xmsf", "{\"\":{\"events\":[\"{\\\"a\\\":1}\"]}}");
        System.out.println("EventPayload: " + payload.getEvents().get(0).getData() + " app "
                + payload.getEvents().get(0).getAppId() + " region " + payload.getEvents().get(0).getRegion());

        // Counting first lets the print show only the requests this upload step added.
        int sentBefore = server.events().size();
        UploadScheduler.getInstance().scheduleUpload(true);
        UploadScheduler.getInstance().flushNow();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // the scheduler's delays run on Robolectric's clock
        // A real pause as well, for the upload request itself to reach the server.
        Thread.sleep(500);
        System.out.println("UploadTask sent: " + server.events().subList(sentBefore, server.events().size()));
    }
}
