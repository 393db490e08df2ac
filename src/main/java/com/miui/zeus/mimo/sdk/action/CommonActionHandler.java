/*
 * Handles a user's click on an ad: it checks the click, picks an action from the ad's kind, and
 * reports tracking events along the way. handleClick checks and throttles the click, sets a click
 * event type on the ad, and passes it to dispatchClick. For app-download ads, dispatchClick
 * launches the installed app, or it opens a landing URL or starts a download. For ads with a
 * deeplink, it tries the deeplink and falls back to the landing page; any other ad goes to the
 * landing page. Several branches pass through showPopupOrContinue, which may wait on a
 * confirmation dialog before continuing through a PopupCallback. Receivers, the current ad, the
 * download task and the dialog are held in fields that release() tears down, and outcomes reach
 * the caller through ActionCallback and BaseMimoDownloadListener.
 */
package com.miui.zeus.mimo.sdk.action;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.miui.zeus.mimo.sdk.ActionCleaner;
import com.miui.zeus.mimo.sdk.ActivatePopupManager;
import com.miui.zeus.mimo.sdk.ActivityTracker;
import com.miui.zeus.mimo.sdk.ActivityUtils;
import com.miui.zeus.mimo.sdk.AdError;
import com.miui.zeus.mimo.sdk.AdEventReporter;
import com.miui.zeus.mimo.sdk.AdEventTracker;
import com.miui.zeus.mimo.sdk.AdTaskManager;
import com.miui.zeus.mimo.sdk.AppContext;
import com.miui.zeus.mimo.sdk.ClientInfoProvider;
import com.miui.zeus.mimo.sdk.DeeplinkHandler;
import com.miui.zeus.mimo.sdk.DeeplinkUtils;
import com.miui.zeus.mimo.sdk.DownloadListener;
import com.miui.zeus.mimo.sdk.DownloadTask;
import com.miui.zeus.mimo.sdk.DownloadTaskFactory;
import com.miui.zeus.mimo.sdk.H5Launcher;
import com.miui.zeus.mimo.sdk.IdGenerator;
import com.miui.zeus.mimo.sdk.Logger;
import com.miui.zeus.mimo.sdk.R;
import com.miui.zeus.mimo.sdk.ThreadPools;
import com.miui.zeus.mimo.sdk.TrackingUtils;
import com.miui.zeus.mimo.sdk.UrlEncoder;
import com.miui.zeus.mimo.sdk.base.BaseMimoDownloadListener;
import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;
import com.miui.zeus.mimo.sdk.download.MarketDownloadBroadcastReceiver;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.track.AdEvent;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;
import com.miui.zeus.mimo.sdk.view.MimoTemplateDeepLinkTipsView;

import mimo_1011.text.cipher.StringCipher;

/**
 * One instance keeps the state of the most recently dispatched click, so its receivers, dialog and
 * download callbacks all refer to that ad.
 */
public final class CommonActionHandler<T extends BaseAdInfo> {

    /**
     * Created on demand by registerPackageReceiver and set back to null when it unregisters itself
     * or in release(); null means no package receiver is registered.
     */
    private CommonActionHandler<T>.PackageChangeReceiver packageReceiver;
    private BaseMimoDownloadListener downloadListener;
    /**
     * The application context is kept, not the caller's context, and is used for receivers,
     * launches and installs.
     */
    private Context appContext;
    /**
     * passesClickInterval requires strictly more than this gap, so a click exactly 1000 ms after
     * the last accepted one is still rejected.
     */
    private static final long CLICK_INTERVAL_MS = 1000L;
    private static final String TAG = StringCipher.decode(new byte[]{}, "");

    /**
     * Uptime of the last accepted click; it starts at 0, so the first click passes once the device
     * has been up for more than one second.
     */
    private long lastClickTime;
    /**
     * True while DownloadStateListener reports download or install work in progress; it is cleared
     * by the finishing, failing and package events and can also be set through setHandling.
     */
    private boolean handling;
    private ActionCallback actionCallback;
    /**
     * Overwritten by every dispatched click and read later by the listener, the package receiver,
     * reportAction and the popup, so those always act on the newest ad.
     */
    private T adInfo;
    /**
     * Last task returned by DownloadTaskFactory; startDownload reads it to avoid starting a second
     * download or downloading an already finished file again.
     */
    private DownloadTask downloadTask;

    /**
     * A single listener shared by downloads started here and by the market receiver, so both feed
     * the same state and callbacks.
     */
    private CommonActionHandler<T>.DownloadStateListener downloadStateListener = new DownloadStateListener();
    private MarketDownloadBroadcastReceiver marketReceiver;
    /**
     * Regenerated on each setDownloadListener call; passed to H5Launcher and used by release() to
     * remove the matching AdTaskManager tasks.
     */
    private String trackingId;

    /**
     * isSupportedVersion requires the checked app's version code to be at least this value.
     */
    private static final int MIN_VERSION_CODE = 1914670;
    private RemoteInstallProxy remoteInstallProxy;
    /**
     * The confirmation popup currently shown, or null; showPopup refuses to open a second one
     * while this one is showing.
     */
    private Dialog dialog;

    public CommonActionHandler(Context context) {
        appContext = context.getApplicationContext();
        remoteInstallProxy = new RemoteInstallProxy(AppContext.getContext());
    }

    /**
     * Stores the ad in the field first, because the callbacks and receivers read it later.
     * Example: an app-download ad whose package is installed goes through the popup check to
     * launchApp, and the callback then gets whether the user confirmed.
     */
    private void dispatchClick(final T adInfo, final ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""));
            return;
        }
        this.adInfo = adInfo;
        String jumpType = adInfo.getJumpTargetType();
        // True only when the jump target type equals one fixed value; openLandingPage then skips
        // the in-app H5 page even for network URLs.
        final boolean isCtaClick = TextUtils.equals(StringCipher.decode(new byte[]{}, ""), jumpType);
        if (adInfo.isAppDownloadAd()) {
            boolean isAppInstalled = AndroidUtils.isAppInstalled(appContext, adInfo.getPackageName());
            if (isAppInstalled) {
                showPopupOrContinue(adInfo, clickAreaType, false, new PopupCallback() {
                    @Override
                    public void onResult(boolean confirmed) {
                        launchApp(adInfo, true);
                        notifyActionCallback(confirmed);
                    }
                });
            } else {
                String landingPageUrl;
                // Non-empty float card data takes precedence over the landing page URL as the
                // target to open.
                if (!TextUtils.isEmpty(adInfo.getFloatCardData())) {
                    landingPageUrl = adInfo.getFloatCardData();
                } else {
                    landingPageUrl = adInfo.getLandingPageUrl();
                }
                Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + landingPageUrl + StringCipher.decode(new byte[]{}, ""));
                // Registered before any navigation, so an install, replacement or removal of the
                // ad's package that follows is caught.
                registerPackageReceiver();
                if (!TextUtils.isEmpty(landingPageUrl)) {
                    // Button-download ads open nothing on this path; the caller is notified with
                    // false, and the market receiver is still registered below.
                    if (!adInfo.isButtonDownload()) {
                        // First tries an intent aimed at one fixed package; if that cannot be
                        // started, it falls back to openLandingPage without the silent flag.
                        if (!openUrlWithIntent(landingPageUrl)) {
                            openLandingPage(adInfo, clickAreaType, isCtaClick, false);
                        } else {
                            notifyActionCallback(false);
                        }
                    } else {
                        notifyActionCallback(false);
                    }
                    // Registered whenever a URL exists, whichever branch above ran, so download
                    // broadcasts for this package reach downloadStateListener.
                    registerMarketReceiver(adInfo.getPackageName());
                } else {
                    // With neither float card data nor a landing URL, the app is downloaded
                    // directly and the caller is told immediately, before any download event.
                    startDownload(adInfo);
                    notifyActionCallback(false);
                }
            }
        } else if (!TextUtils.isEmpty(adInfo.getDeeplink())) {
            showPopupOrContinue(adInfo, clickAreaType, false, new PopupCallback() {
                @Override
                public void onResult(final boolean confirmed) {
                    // A failed deeplink falls back to the landing page with silent set to the
                    // popup result, so a user who already confirmed is not asked again.
                    launchDeeplink(adInfo, new DeeplinkCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                notifyActionCallback(true);
                            } else {
                                openLandingPage(adInfo, clickAreaType, isCtaClick, confirmed);
                            }
                        }
                    });
                }
            });
        } else {
            openLandingPage(adInfo, clickAreaType, isCtaClick, false);
        }
    }

    /**
     * passesClickInterval runs only for a non-null ad, but before the area check, so a click with
     * a null area still uses up the one-second window.
     */
    private boolean checkClickAllowed(T adInfo, ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""));
            return false;
        }
        if (!passesClickInterval()) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""));
            return false;
        }
        if (clickAreaType == null) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""));
            return false;
        }
        return true;
    }

    /**
     * Does nothing when a receiver already exists. Three package actions with a data scheme are
     * registered, so onReceive gets URIs whose scheme-specific part is the package name.
     */
    private void registerPackageReceiver() {
        if (packageReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1000);
            intentFilter.addAction(StringCipher.decode(new byte[]{}, ""));
            intentFilter.addAction(StringCipher.decode(new byte[]{}, ""));
            intentFilter.addAction(StringCipher.decode(new byte[]{}, ""));
            intentFilter.addDataScheme(StringCipher.decode(new byte[]{}, ""));
            packageReceiver = new PackageChangeReceiver();
            appContext.registerReceiver(packageReceiver, intentFilter);
        }
    }

    /**
     * Applies the same disabled-area test as handleClick but without throttling or changing the
     * ad; a null area counts as enabled.
     */
    public boolean isClickEnabled(T adInfo, ClickAreaType clickAreaType) {
        if (adInfo == null) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""));
            return false;
        }
        if (clickAreaType != null) {
            if (adInfo.typeOf(clickAreaType) == ClickEventType.CLICK_DISABLE) {
                if (adInfo.isAppDownloadAd()) {
                    Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
                } else {
                    Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Call this before clicks, so H5 launches and release() use the same tracking id.
     */
    public void setDownloadListener(BaseMimoDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        trackingId = IdGenerator.generate();
    }

    public boolean isHandling() {
        return handling;
    }

    /**
     * Succeeds only for a non-empty URL with an accepted prefix and a new enough target app; true
     * means startActivity did not throw, not that the page loaded.
     */
    private boolean openUrlWithIntent(String url) {
        if (!TextUtils.isEmpty(url) && isSupportedScheme(url) && isSupportedVersion(appContext)) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setPackage(StringCipher.decode(new byte[]{}, ""));
                // NEW_TASK is required because the activity is started from an application context
                // rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                appContext.getApplicationContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                Logger.e(TAG, StringCipher.decode(new byte[]{}, ""), e);
            }
        }
        return false;
    }

    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Native ads keep whatever event type they already have, and template icon ads are forced to
     * no auto download; both skip the per-area lookup. A disabled area returns without notifying
     * the callback.
     */
    public void handleClick(T adInfo, ClickAreaType clickAreaType) {
        if (!checkClickAllowed(adInfo, clickAreaType)) {
            return;
        }
        if (adInfo.isNativeAd()) {
            Logger.d(TAG, StringCipher.decode(new byte[]{}, ""));
            dispatchClick(adInfo, clickAreaType);
            return;
        } else if (adInfo.isTemplateIconAd()) {
            adInfo.setClickEventType(ClickEventType.CLICK_NO_AUTO_DOWNLOAD);
            dispatchClick(adInfo, clickAreaType);
            return;
        }
        ClickEventType type = adInfo.typeOf(clickAreaType);
        if (type == ClickEventType.CLICK_DISABLE) {
            if (adInfo.isAppDownloadAd()) {
                Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
            } else {
                Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
            }
            return;
        }

        // The switch only logs the chosen type; the behaviour comes from the type stored on the ad
        // below.
        switch (type) {
            case DEFAULT:
                if (adInfo.isAppDownloadAd()) {
                    Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
                } else {
                    Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
                }
                break;
            case CLICK_NO_AUTO_DOWNLOAD:
                Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
                break;
            case CLICK_AUTO_DOWNLOAD:
                Logger.d(TAG, StringCipher.decode(new byte[]{}, "") + clickAreaType.getDescribe() + StringCipher.decode(new byte[]{}, ""));
                break;
            default:
                break;
        }
        adInfo.setClickEventType(type);
        dispatchClick(adInfo, clickAreaType);
    }

    /**
     * With report false the launch still happens but none of the three events is sent. A null
     * package name or a failed start is reported as error -10005.
     */
    private void launchApp(T adInfo, boolean report) {
        trackEvent(AdEvent.APP_LAUNCH_START_PACKAGENAME, adInfo, null, report);
        if (adInfo.getPackageName() != null && AndroidUtils.startApp(appContext, adInfo.getPackageName())) {
            trackEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo, null, report);
        } else {
            trackEvent(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo, AdError.create(-10005, StringCipher.decode(new byte[]{}, "")), report);
        }
    }

    /**
     * Runs at most once until release(), so the package name of the first ad to get here stays
     * bound to the receiver.
     */
    private void registerMarketReceiver(String packageName) {
        if (downloadStateListener != null && marketReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(StringCipher.decode(new byte[]{}, ""));
            marketReceiver = new MarketDownloadBroadcastReceiver(packageName);
            marketReceiver.setDownloadListener(downloadStateListener);
            // From Android 13, registerReceiver takes an export flag; this receiver is marked
            // exported so broadcasts from other apps can reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(marketReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(marketReceiver, filter);
            }
        }
    }

    /**
     * An empty landing URL returns with no event and no callback. A network URL on a non-CTA click
     * opens in-app H5; any other URL is opened as a deeplink, after the popup check.
     */
    private void openLandingPage(final T adInfo, ClickAreaType clickAreaType, boolean isCtaClick, final boolean silent) {
        String landingPageUrl = adInfo.getLandingPageUrl();
        if (TextUtils.isEmpty(landingPageUrl)) {
            return;
        }
        trackEvent(AdEvent.APP_H5_LAUNCH_START, adInfo);
        if (URLUtil.isNetworkUrl(landingPageUrl) && !isCtaClick) {
            openH5(appContext, adInfo);
            notifyActionCallback(silent);
            return;
        }
        showPopupOrContinue(adInfo, clickAreaType, silent, new PopupCallback() {
            @Override
            public void onResult(boolean confirmed) {
                // The landing URL is opened with no package restriction; failure is reported with
                // error -1008.
                if (tryDeeplink(adInfo.getLandingPageUrl(), null)) {
                    trackEvent(AdEvent.APP_H5_LAUNCH_SUCCESS, adInfo);
                } else {
                    trackEvent(AdEvent.APP_H5_LAUNCH_FAIL, CommonActionHandler.this.adInfo, AdError.create(-1008, StringCipher.decode(new byte[]{}, "")));
                }
                // The caller is told true if either the earlier flow was already confirmed or the
                // user confirmed this popup.
                notifyActionCallback(silent || confirmed);
            }
        });
    }

    /**
     * Each launch gets a fresh id alongside the shared trackingId; a failed launch is reported
     * with error -1007.
     */
    private void openH5(Context context, T adInfo) {
        if (!H5Launcher.launch(context, IdGenerator.generate(), adInfo, trackingId, downloadListener)) {
            trackEvent(AdEvent.APP_H5_LAUNCH_FAIL, CommonActionHandler.this.adInfo, AdError.create(-1007, StringCipher.decode(new byte[]{}, "")));
        }
    }

    /**
     * The market receiver is released before it is unregistered. One try block covers every step,
     * so an exception in an earlier step skips the later ones.
     */
    public void release() {
        try {
            if (marketReceiver != null) {
                marketReceiver.release();
                appContext.unregisterReceiver(marketReceiver);
                marketReceiver = null;
            }
            if (packageReceiver != null) {
                appContext.unregisterReceiver(packageReceiver);
                packageReceiver = null;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            AdTaskManager.getInstance().removeTasks(trackingId);
            ActionCleaner.clear();
        } catch (Exception e) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""));
        }
    }

    /**
     * Start, success and fail events use the deeplink family when the string is recognised as a
     * deeplink and the package-name family otherwise. The local path reports errors -10001 and
     * -10002; the remote path reports -10003 and -10004 after its local fallback.
     */
    private void launchDeeplink(final BaseAdInfo adInfo, final DeeplinkCallback callback) {
        if (callback == null) {
            return;
        }
        try {
            String deeplink = adInfo.getDeeplink();
            final boolean isSupportedDeeplink = DeeplinkUtils.isDeeplink(adInfo.getDeeplink());
            if (isSupportedDeeplink) {
                trackEvent(AdEvent.APP_LAUNCH_START_DEEPLINK, adInfo);
            } else {
                trackEvent(AdEvent.APP_LAUNCH_START_PACKAGENAME, adInfo);
            }
            // When the ad does not enable the remote path, the deeplink is tried locally, with the
            // ad's package as a restriction, and the callback gets the result at once.
            if (!adInfo.isHandleDeeplinkViaMsaEnable()) {
                boolean success = tryDeeplink(adInfo.getDeeplink(), adInfo.getPackageName());
                if (success) {
                    if (isSupportedDeeplink) {
                        trackEvent(AdEvent.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                    } else {
                        trackEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                    }
                } else {
                    if (isSupportedDeeplink) {
                        trackEvent(AdEvent.APP_LAUNCH_FAIL_DEEPLINK, adInfo, AdError.create(-10001, StringCipher.decode(new byte[]{}, "")));
                    } else {
                        trackEvent(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo, AdError.create(-10002, StringCipher.decode(new byte[]{}, "")));
                    }
                }
                callback.onResult(success);
                return;
            }
            // A custom event is tracked before the remote launch and another after it, carrying
            // its outcome.
            AdEventTracker.track(adInfo.getUpId(), adInfo.getAdConfig(), StringCipher.decode(new byte[]{}, ""), null, System.currentTimeMillis(), null);
            remoteInstallProxy.launch(adInfo.getValidationInfo(), adInfo.getPackageName(), deeplink, new RemoteInstallProxy.LaunchCallback() {
                @Override
                public void onResult(boolean success) {
                    try {
                        Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""),
                                success ? StringCipher.decode(new byte[]{}, "") : StringCipher.decode(new byte[]{}, ""));
                        AdEventTracker.track(adInfo.getUpId(), adInfo.getAdConfig(), success
                                ? StringCipher.decode(new byte[]{}, "") : StringCipher.decode(new byte[]{}, ""), null, System.currentTimeMillis(), null);
                        // Fall back to a local launch when the remote one did not succeed
                        boolean launched = success ? success : tryDeeplink(adInfo.getDeeplink(), adInfo.getPackageName());
                        if (launched) {
                            if (isSupportedDeeplink) {
                                trackEvent(AdEvent.APP_LAUNCH_SUCCESS_DEEPLINK, adInfo);
                            } else {
                                trackEvent(AdEvent.APP_LAUNCH_SUCCESS_PACKAGENAME, adInfo);
                            }
                        } else {
                            if (isSupportedDeeplink) {
                                trackEvent(AdEvent.APP_LAUNCH_FAIL_DEEPLINK, adInfo, AdError.create(-10003, StringCipher.decode(new byte[]{}, "")));
                            } else {
                                trackEvent(AdEvent.APP_LAUNCH_FAIL_PACKAGENAME, adInfo, AdError.create(-10004, StringCipher.decode(new byte[]{}, "")));
                            }
                        }
                        callback.onResult(launched);
                    } catch (Throwable e) {
                        Logger.e(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""), e);
                        callback.onResult(false);
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // Errors go through onResult(false), so the local fallback launch is still
                    // tried.
                    onResult(false);
                }
            });
        } catch (Throwable e) {
            // A throwable caught here leaves the callback uncalled, so no fallback follows.
            Logger.e(TAG, StringCipher.decode(new byte[]{}, ""), e);
        }
    }

    public void setHandling(boolean handling) {
        this.handling = handling;
    }

    /**
     * A null package name, as passed by openLandingPage, leaves the target app unrestricted.
     */
    private boolean tryDeeplink(String deeplink, String packageName) {
        Logger.d(TAG, StringCipher.decode(new byte[]{}, ""), deeplink);
        return DeeplinkHandler.getInstance().open(appContext, deeplink, packageName);
    }

    /**
     * The URL must be non-null; the only caller checks for an empty value first.
     */
    private boolean isSupportedScheme(String url) {
        return url.startsWith(StringCipher.decode(new byte[]{}, "")) || url.startsWith(StringCipher.decode(new byte[]{}, ""));
    }

    /**
     * Compares the installed version code of one fixed app against MIN_VERSION_CODE.
     */
    public boolean isSupportedVersion(Context context) {
        return AndroidUtils.getAppVersionCode(context, StringCipher.decode(new byte[]{}, "")) >= MIN_VERSION_CODE;
    }

    /**
     * Uses uptimeMillis, which never goes backwards. Example: last accepted at 5000, click at 5800
     * gives 800 and is rejected without moving the window; a click at 6001 gives 1001 and is
     * accepted.
     */
    private boolean passesClickInterval() {
        long now = SystemClock.uptimeMillis();
        long timeDiff = now - lastClickTime;
        if (timeDiff > CLICK_INTERVAL_MS) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /**
     * Returns when a download is running, installs when a finished download's file still exists,
     * and otherwise starts a new task that replaces the old one.
     */
    private void startDownload(T adInfo) {
        if (downloadTask != null && downloadTask.downloading) {
            return;
        }
        if (downloadTask != null && downloadTask.status == DownloadManager.STATUS_SUCCESSFUL && TrackingUtils.fileExists(downloadTask.filePath)) {
            downloadTask.install();
            return;
        }
        downloadTask = DownloadTaskFactory.getInstance()
                .download(appContext, adInfo, downloadStateListener);
    }

    /**
     * Runs on a background executor and reads the adInfo field when it runs, URL-encoding the ad's
     * action URL into a request built on the client base URL.
     */
    private void reportAction() {
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                TrackingUtils.request(ClientInfoProvider.getBaseUrl(CommonActionHandler.this.appContext)
                        + StringCipher.decode(new byte[]{}, "")
                        + UrlEncoder.encode(CommonActionHandler.this.adInfo.getActionUrl()) + StringCipher.decode(new byte[]{}, ""));
            }
        });
    }

    /**
     * Shorthand with no error; it falls through to the reporting overload.
     */
    private void trackEvent(AdEvent event, BaseAdInfo adInfo) {
        trackEvent(event, adInfo, null);
    }

    private void trackEvent(AdEvent event, BaseAdInfo adInfo, AdError error) {
        trackEvent(event, adInfo, error, true);
    }

    /**
     * Only this overload reports; the shorter ones pass report as true, and launchApp can pass
     * false to stay quiet.
     */
    private void trackEvent(AdEvent event, BaseAdInfo adInfo, AdError error, boolean report) {
        if (!report) {
            return;
        }
        AdEventReporter.report(event, adInfo, error);
    }

    /**
     * Does nothing when no callback is set; the flag comes from callers as the silent or confirmed
     * state of the flow.
     */
    private void notifyActionCallback(boolean silent) {
        if (actionCallback != null) {
            actionCallback.onResult(silent);
        }
    }

    /**
     * The do-while(false) acts as a block that can be left early. The popup shows only for a
     * non-null ad, when not silent, when the ad wants it, and when the area is a tooltip area, the
     * ad is native, or the area is null; otherwise the callback runs at once with false.
     */
    private void showPopupOrContinue(T adInfo, ClickAreaType clickAreaType, boolean silent, PopupCallback callback) {
        do {
            if (adInfo == null || silent) {
                break;
            }

            if (!adInfo.isShowSdkPopup()) {
                break;
            }

            if (clickAreaType != null && !adInfo.isToolTipBoxArea(clickAreaType.getTag()) &&
                    !adInfo.isNativeAd()) {
                break;
            }

            // Once the popup is shown, the callback runs only if OK is tapped; cancelling ends the
            // click with no callback.
            showPopup(callback);
            return;
        } while (false);
        if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Returns with no callback when there is no valid current activity or a popup is already
     * showing, so such clicks go no further.
     */
    private void showPopup(final PopupCallback callback) {
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        if (ActivityUtils.isInvalid(activity)) {
            return;
        }
        Logger.d(TAG, StringCipher.decode(new byte[]{}, ""));
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        trackEvent(AdEvent.CUSTOM_POPUP_WINDOW_VIEW, adInfo);
        MimoTemplateDeepLinkTipsView popupView = MimoTemplateDeepLinkTipsView.create(activity);
        // An empty listener takes taps on the popup body so they do nothing.
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        popupView.setClickCancelBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackEvent(AdEvent.CUSTOM_POPUP_WINDOW_CANCEL, adInfo);
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
        popupView.setClickOkBtn(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        // Not cancelable by back or outside taps, so only the two buttons close it and clear the
        // field.
        dialog = new Dialog(activity, R.style.MimoDialogStyle);
        dialog.setContentView(popupView);
        adjustDialogWindow(activity, dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Landscape uses a fixed 349 dp width. Portrait uses the screen width minus 21.8 dp on each
     * side; for example, on a 1080 px screen at density 3 that is about 1080 minus 2 × 65.
     */
    private void adjustDialogWindow(Activity activity, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        if (params == null) {
            return;
        }
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = AndroidUtils.dp2px(activity, 349.0f);
        } else {
            params.width = AndroidUtils.getScreenWidth(activity) - AndroidUtils.dp2px(activity, 21.8f) * 2;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    public static interface DeeplinkCallback {
        void onResult(boolean success);
    }

    public static interface ActionCallback {
        void onResult(boolean success);
    }

    public static interface PopupCallback {
        void onResult(boolean confirmed);
    }

    /**
     * Forwards every download event to the caller's listener, when set, and keeps handling true
     * while work continues and false once it ends.
     */
    public class DownloadStateListener implements DownloadListener {

        private DownloadStateListener() {
        }

        @Override
        public void onDownloadStarted(DownloadTask downloadTask) {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            handling = true;
            if (downloadListener != null) {
                downloadListener.onDownloadStarted();
            }
            if (adInfo != null) {
                // Stamped only for a non-null ad, but the ad is handed to ActivatePopupManager
                // either way.
                adInfo.setDownloadStartTime(System.currentTimeMillis());
            }
            ActivatePopupManager.getInstance().addAdInfo(adInfo);
        }

        @Override
        public void onDownloadProgress(DownloadTask downloadTask, int progress) {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""), progress);
            handling = true;
            if (downloadListener != null) {
                downloadListener.onDownloadProgressUpdated(progress);
            }
        }

        @Override
        public void onInstallFailed(int errorCode) {
            Logger.e(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, "") + errorCode);
            handling = false;
            if (downloadListener != null) {
                downloadListener.onInstallFailed(errorCode);
            }
        }

        @Override
        public void onInstallStart() {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            handling = true;
            if (downloadListener != null) {
                downloadListener.onInstallStart();
            }
        }

        @Override
        public void onInstallSuccess() {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            handling = false;
            if (downloadListener != null) {
                downloadListener.onInstallSuccess();
            }
        }

        @Override
        public void onDownloadPaused(DownloadTask downloadTask) {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            handling = true;
            if (downloadListener != null) {
                downloadListener.onDownloadPaused();
            }
        }

        @Override
        public void onDownloadCancel() {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            handling = false;
            if (downloadListener != null) {
                downloadListener.onDownloadCancel();
            }
        }

        @Override
        public void onDownloadFailed(DownloadTask downloadTask, int errorCode) {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""), errorCode);
            handling = false;
            if (downloadListener != null) {
                downloadListener.onDownloadFailed(errorCode);
            }
        }

        @Override
        public void onDownloadFinished(DownloadTask downloadTask, String apkPath) {
            Logger.d(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""), apkPath);
            // handling stays true because an install of the finished APK follows when the file
            // exists.
            handling = true;
            if (downloadListener != null) {
                downloadListener.onDownloadFinished();
            }
            if (TrackingUtils.fileExists(apkPath)) {
                AndroidUtils.installApk(appContext, apkPath);
            }
        }

        /**
         * Package notifications are ignored here; package changes are handled by
         * PackageChangeReceiver.
         */
        @Override
        public void onPackageNotified(String packageName) {
        }
    }

    /**
     * Compares each package broadcast with the current ad's package and ends handling once the
     * package has changed.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {

        private PackageChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            Uri data = intent.getData();
            if (data == null) {
                return;
            }

            String packageName = data.getSchemeSpecificPart();
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            // Reads the adInfo field, so a broadcast is matched against whichever ad was clicked
            // most recently.
            if (TextUtils.equals(adInfo.getPackageName(), packageName)) {
                String action = intent.getAction();
                // For two of the actions, this receiver unregisters itself and reports the ad's
                // action; the third action only clears handling.
                if (action.equals(StringCipher.decode(new byte[]{}, ""))
                        || action.equals(StringCipher.decode(new byte[]{}, ""))) {
                    handling = false;
                    try {
                        appContext.unregisterReceiver(packageReceiver);
                        packageReceiver = null;
                    } catch (IllegalArgumentException e) {
                        Logger.e(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""), e);
                    }
                    reportAction();
                } else if (action.equals(StringCipher.decode(new byte[]{}, ""))) {
                    handling = false;
                }
            }
        }
    }
}
