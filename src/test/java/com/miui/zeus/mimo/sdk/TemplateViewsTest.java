/*
 * Drives the ad template views on Robolectric: TemplateVideoView for picture and video ads, and
 * InterstitialTemplateView filled by InterstitialTemplateBinder. Each test builds an ad from
 * lenient JSON and attaches the view to a started activity. Every listener callback is recorded
 * through dynamic proxies into one list, which assertions search by prefix or by last entry. Time
 * moves by idling the main looper, and media durations are registered with ShadowMediaPlayer for
 * the written files. A local AnalyticsServer, whose URL is passed through the mimo.server.url
 * property, collects tracking requests that tracked() counts by action.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.view.MimoTemplateVideoTipsView;
import com.miui.zeus.xiaomivideo.ZeusPlayer;
import com.xiaomi.onetrack.stub.AnalyticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplateViewsTest {
    /**
     * Shared by every proxy from recorder, so callbacks from different listeners interleave in
     * call order.
     */
    private final List<String> calls = new ArrayList<>();
    private AnalyticsServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        server = new AnalyticsServer();
        // start() returns the server URL. It is set before any ad view is created and cleared in
        // tearDown so it does not reach other test classes.
        System.setProperty("mimo.server.url", server.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("mimo.server.url");
        server.stop();
    }

    // records each call of the given listener interfaces as "name[args]"
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<?>... types) {
        // Object methods are answered locally and not recorded: equals is identity, hashCode is 1,
        // and anything else returns "rec". This keeps the views' own listener bookkeeping out of
        // calls.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), types, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 1 : "rec";
            }
            // Arguments are formatted with Arrays.toString, so onVideoProgressUpdate(1000, 2000)
            // is stored as "onVideoProgressUpdate[1000, 2000]". A call with no arguments has a
            // null array and stores the bare name.
            calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return null;
        });
    }

    private boolean called(String prefix) {
        return calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    private static BaseAdInfo ad(String json) throws Exception {
        // JSONObject accepts the unquoted keys and single-quoted strings the tests use.
        return new BaseAdInfo(new JSONObject(json));
    }

    private String picture() throws Exception {
        File file = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8x8 PNG, so decoding the file yields a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private String video(int durationMs) throws Exception {
        File file = new File(activity.getCacheDir(), "ad.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only needs to exist; its 64 zero bytes are not decoded, because
            // ShadowMediaPlayer serves the registered duration for this file's Uri data source.
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getAbsolutePath();
    }

    private static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs everything due by then, so
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long count(String action) {
        // The trailing "&" stops one action from also matching a longer action name that begins
        // with it.
        return server.events().stream().filter(e -> e.contains("action=" + action + "&")).count();
    }

    // waits (bounded) for the tracking GETs of these actions, then checks each came once
    private void tracked(String... actions) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, because tracking requests arrive
        // asynchronously. The second loop then fails if any action is missing or was sent more
        // than once.
        for (int i = 0; i < 100 && !Arrays.stream(actions).allMatch(a -> count(a) > 0); i++) {
            Thread.sleep(50);
        }
        for (String action : actions) {
            assertEquals(action, 1, count(action));
        }
    }

    private TemplateVideoView show(String json) throws Exception {
        TemplateVideoView view = new TemplateVideoView(activity);
        activity.setContentView(view);
        // Both listeners are set before setAdInfo and idle(0), so the start callbacks of the new
        // ad are recorded.
        view.setTemplateVideoListener(recorder(TemplateVideoView.TemplateVideoListener.class));
        view.setOnVideoAdListener(recorder(BaseVideoAdView.VideoAdListener.class));
        view.setAdInfo(ad(json));
        idle(0);
        return view;
    }

    @Test
    public void pictureAdShowsImageCountsDownAndEnds() throws Exception {
        // adControlDuration 2000 gives a countdown that idle(3000) carries past its end.
        TemplateVideoView view = show("{upId:'p1',imgLocalPath:'" + picture() + "',adControlDuration:2000}");
        assertTrue(view.isPicMode());
        assertNotNull(view.getBackgroundImageView().getDrawable());
        assertEquals(View.GONE, view.getTextureVideoView().getVisibility());
        assertTrue(called("onPicMode"));
        assertFalse(called("onPicEnd"));
        idle(3000);
        // The list must contain the ticks at 0, 1000 and 2000 of 2000, plus onPicEnd; containsAll
        // does not check their order.
        assertTrue(calls.containsAll(Arrays.asList("onVideoProgressUpdate[0, 2000]",
                "onVideoProgressUpdate[1000, 2000]", "onVideoProgressUpdate[2000, 2000]", "onPicEnd")));
        tracked("PIC_START", "PIC_FINISH");
    }

    @Test
    public void videoAdPlaysReportsQuartilesMutesPausesAndEnds() throws Exception {
        TemplateVideoView view = show("{upId:'v1',videoLocalPath:'" + video(10000) + "'}");
        assertFalse(view.isPicMode());
        assertTrue(view.isPlaying());
        assertTrue(called("onVideoStart"));
        // The player is read by reflection so the volume the view applied can be checked on its
        // shadow.
        ZeusPlayer player = ReflectionHelpers.getField(view.getTextureVideoView(), "player");
        // the audio service name is blank: no AudioManager, the device volume is never touched
        assertNull(BaseVideoAdView.getAudioManager(view));

        // The icon argument is the opposite of the mute flag: unmuting gives volume 1 and true,
        // muting gives volume 0 and false.
        view.setMute(false);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals("updateVolumeIcon[true]", calls.get(calls.size() - 1));
        view.setMute(true);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals("updateVolumeIcon[false]", calls.get(calls.size() - 1));

        // Timeline: 1 s played, then 2 s paused, then resume. The further 9.5 s covers the rest of
        // the 10000 ms video and reaches its end.
        idle(1000);
        view.pause();
        assertFalse(view.isPlaying());
        idle(2000);
        view.resume();
        assertTrue(view.isPlaying());
        assertTrue(called("onVideoPause") && called("onVideoResume"));
        idle(9500);
        assertTrue(called("onVideoProgressUpdate[9500, 10000]"));
        assertTrue(called("onVideoEnd"));
        // Each quartile event, Q1 to Q3, arrives exactly once, alongside start, pause, resume and
        // finish.
        tracked("VIDEO_START", "VIDEO_PAUSE", "VIDEO_RESUME", "VIDEO_Q1", "VIDEO_Q2", "VIDEO_Q3", "VIDEO_FINISH");

        // release moves the shadow player to END, and the view no longer reports playing.
        view.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(view.isPlaying());
    }

    @Test
    public void videoSourceFormFollowsPlayerTypeAndBadSourceIsAnError() throws Exception {
        // registered for the system player's uri only: the Xiaomi player's path form is unknown
        TemplateVideoView xiaomi = show("{videoPlayerType:'1',videoLocalPath:'" + video(3000) + "'}");
        assertTrue(called("onVideoError"));
        assertFalse(xiaomi.isPlaying());
        // Cleared so the second check sees only the second view's callbacks.
        calls.clear();
        String path = video(3000);
        // Registering the same file under its plain path as well lets the type-1 player start
        // without an error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertTrue(show("{videoPlayerType:'1',videoLocalPath:'" + path + "'}").isPlaying());
        assertFalse(called("onVideoError"));
    }

    /**
     * Common app fields for the interstitial tests. The string ends with a comma, so bind can
     * append more fields and wrap the whole in braces.
     */
    private static final String APP = "upId:'i1',targetType:2,templateAppName:'Brand',summary:'Sum',appRatingScore:4.5,"
            + "appCommentNum:'1k',appTags:['fun','free'],totalDownloadNum:'10M',apkSize:'20MB',appName:'App',"
            + "appDeveloper:'Dev',appVersion:'1.0',appPrivacy:'privacy-url',appPermission:'perm-url',useAppElements:true,";

    private InterstitialTemplateView bind(String json, boolean videoAd) throws Exception {
        InterstitialTemplateView view = new InterstitialTemplateView(activity);
        activity.setContentView(view);
        InterstitialTemplateBinder binder = new InterstitialTemplateBinder();
        binder.setTemplateView(view);
        // The ad, the video flag and the callback are all given before bind(), which fills the
        // view.
        binder.setAdInfo(ad("{" + APP + json + "}"));
        binder.setVideoAd(videoAd);
        binder.setCallback(recorder(InterstitialTemplateCallback.class));
        binder.bind();
        idle(0);
        return view;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void binderShowsPictureAdPartsAndForwardsClicks() throws Exception {
        String png = picture();
        InterstitialTemplateView view = bind("promotionText:'50% off',imgLocalPath:'" + png + "',iconLocalPath:'" + png
                + "',adControlDuration:5000", false);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("Brand", text(view.getBrandView()));
        assertEquals("Sum", text(view.getSummaryView()));
        // The expected joins: score and comment count with a space, tags with spaces, download
        // count and size with " · ", and name, developer and version with " | ".
        assertEquals("4.5 1k", text(view.getScoreView()));
        assertEquals("fun free", text(view.getMarkView()));
        assertEquals("10M · 20MB", text(view.getAppInfoView()));
        assertEquals("App | Dev | 1.0", text(view.getSixElementsView().getChildAt(0)));
        assertEquals("Download", text(view.getDownloadView()));
        assertNotNull(view.getIconImageView().getDrawable());
        assertEquals(2, view.getAppIconView().getChildCount());
        assertEquals(View.VISIBLE, view.getCloseBtnView().getVisibility());
        assertTrue(called("bindDownloadView"));

        view.getBrandView().performClick();
        // A click on plain content forwards the clicked view and a null second argument to
        // onAdClick.
        assertTrue(calls.get(calls.size() - 1).matches("onAdClick\\[android.widget.TextView.*, null]"));
        // Child 7 of the bottom content holds the promotion text, and its click carries a
        // PromotionClickInfo.
        View promotion = view.getBottomContentView().getChildAt(7);
        assertEquals("50% off", text(promotion));
        promotion.performClick();
        assertTrue(calls.get(calls.size() - 1).contains("PromotionClickInfo"));
        ViewGroup links = (ViewGroup) view.getSixElementsView().getChildAt(1);
        links.getChildAt(0).performClick();
        assertTrue(called("onPrivacyClick") && calls.get(calls.size() - 1).endsWith("privacy-url]"));
        assertEquals(View.GONE, links.getChildAt(2).getVisibility());

        // In the tips view, the second child of its third child triggers both onTipsCancelClick
        // and onTipsDismiss, and hides the tips.
        MimoTemplateVideoTipsView tips = view.getVideoTipsView();
        assertEquals(View.VISIBLE, tips.getVisibility());
        ((ViewGroup) tips.getChildAt(2)).getChildAt(1).performClick();
        assertTrue(called("onTipsCancelClick") && called("onTipsDismiss"));
        assertEquals(View.GONE, tips.getVisibility());
        view.getCloseBtnView().performClick();
        assertTrue(called("onCloseClick"));
    }

    @Test
    public void binderVideoAdSkipsOnlyOnceAllowed() throws Exception {
        // With skipDelay 1000, the skip control stays hidden for the first second, and a click on
        // it then counts as an ad click, not a close.
        InterstitialTemplateView view = bind("skipDelay:1000,videoLocalPath:'" + video(5000) + "'", true);
        assertTrue(called("onVideoStart"));
        assertEquals(View.GONE, view.getCloseBtnView().getVisibility());
        View skip = view.getSkipCountDownView().getChildAt(1);
        assertEquals(View.GONE, skip.getVisibility());
        skip.performClick();
        assertTrue(called("onAdClick"));
        assertFalse(called("onCloseClick"));
        idle(1000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // the template's animations move the clock while binding, so read the position
        long left = Math.round((5000 - view.getVideoView().getCurrentPosition()) / 1000.0);
        // The countdown shows the remaining seconds rounded: at position 1300 of 5000, (5000 -
        // 1300) / 1000 = 3.7, which shows as "4".
        assertEquals(String.valueOf(left), text(view.getSkipCountDownView().getChildAt(0)));
        // Once visible, skip closes the ad and stops playback.
        skip.performClick();
        assertTrue(called("onCloseClick"));
        assertFalse(view.getVideoView().isPlaying());
    }

    @Test
    public void binderVideoAdEndShowsEndPage() throws Exception {
        InterstitialTemplateView view = bind("videoLocalPath:'" + video(2000) + "'", true);
        view.getVolumeBtnView().performClick();
        assertTrue(view.getVolumeBtnView().isSelected());
        // A reference is kept because, after the video ends, the media container is detached and
        // its parent becomes null.
        ViewGroup media = view.getImageVideoContainer();
        // Idling 2.5 s covers the 2 s video. The end page then replaces the media, the close
        // button and video background show, and END_PAGE_VIEW is tracked once.
        idle(2500);
        assertTrue(called("onVideoEnd") && called("onEndPageShow"));
        assertNull(media.getParent());
        assertEquals(View.VISIBLE, view.getCloseBtnView().getVisibility());
        assertEquals(View.VISIBLE, view.getVideoBackgroundView().getVisibility());
        tracked("END_PAGE_VIEW");
    }

    @Test
    @Config(qualifiers = "night")
    public void darkModeClearsCloseIconAsItsDrawableNameIsBlank() throws Exception {
        // decodeResource(0) gives null: the icon is replaced by an empty bitmap drawable
        assertNull(((BitmapDrawable) bind("adControlDuration:1000", false).getCloseBtnView().getDrawable()).getBitmap());
    }
}
