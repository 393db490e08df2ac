/*
 * Shows activation popups for advertised apps that are installed on the device. addActivatePopup
 * stores a popup in a pending map and posts a main-looper message, debounced by 300 ms, that moves
 * the pending entries into PopupQueue. One background loop then drains that queue: for each popup
 * it waits out the spacing interval and for a focused activity where the popup may appear, then
 * posts the dialog to the UI thread. The running, paused and dismissed flags tie the loop to the
 * dialog callbacks. A click launches the app remotely or through its deep link, and events are
 * tracked along the way.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.miui.zeus.mimo.sdk.action.RemoteInstallProxy;
import com.miui.zeus.mimo.sdk.activate.ActivatePopupInfo;
import com.miui.zeus.mimo.sdk.activate.ActivatePopupStyleType;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

import mimo_1011.text.cipher.StringCipher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ActivatePopupManager {
    private static final String TAG = StringCipher.decrypt(new byte[]{}, "");

    /**
     * The message the main-looper handler acts on; each addActivatePopup replaces any pending one,
     * so a burst of adds leads to one flush.
     */
    private static final int MSG_POPUP_CHECK = 1001;
    /**
     * Used for the handler debounce, the sleep while paused and each poll for a focused activity.
     */
    private static final long POLL_INTERVAL_MS = 300L;

    /**
     * Ad data keyed by package name; a later add for the same package replaces the earlier entry.
     */
    private final Map<String, BaseAdInfo> adInfos = new HashMap<>();
    /**
     * Popups added but not yet moved into PopupQueue, keyed by popup id; concurrent because the
     * main thread adds while the background flush reads and removes.
     */
    private final Map<Long, ActivatePopupInfo> activatePopupInfos = new ConcurrentHashMap<>();
    private final PopupHandler handler = new PopupHandler(Looper.getMainLooper(), this);
    /**
     * Used by processPopup to launch the app for popups marked as remote launch.
     */
    private RemoteInstallProxy remoteInstallProxy = new RemoteInstallProxy(AppContext.getContext());

    /**
     * Set while a loop drains the queue, so only one loop runs at a time; a later runPopupLoop
     * call just runs its callback and returns.
     */
    private boolean running;
    /**
     * True from the moment a dialog is posted until its onDismiss, holding the loop in 300 ms
     * sleeps.
     */
    private boolean paused;
    /**
     * Set by a flush that moved popups so the loop drops its current wait and looks at the queue
     * again; the loop clears it.
     */
    private boolean dismissed;
    /**
     * The dialog now showing, or null; showPopup replaces it and dismissCurrentPopup clears it.
     */
    private PopupDialog currentDialog;

    private ActivatePopupManager() {
    }

    /**
     * INSTANCE is built when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    public static class SingletonHolder {
        private static final ActivatePopupManager INSTANCE = new ActivatePopupManager();

        private SingletonHolder() {
        }

        public static ActivatePopupManager getInstance() {
            return INSTANCE;
        }
    }

    public static ActivatePopupManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * A null ad or an empty package name is ignored.
     */
    public void addAdInfo(BaseAdInfo baseAdInfo) {
        if (baseAdInfo == null) {
            return;
        }
        String packageName = baseAdInfo.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        adInfos.put(packageName, baseAdInfo);
    }

    /**
     * Returns the stored ad, or null if none was stored for this package.
     */
    public BaseAdInfo removeAdInfo(String packageName) {
        return adInfos.remove(packageName);
    }

    /**
     * Only ads flagged for popup activation are kept. Removing and reposting the message makes the
     * flush run 300 ms after the last add of a burst: adds at 0 ms and 200 ms lead to one flush
     * near 500 ms.
     */
    public void addActivatePopup(BaseAdInfo baseAdInfo, long duration) {
        if (baseAdInfo == null || !baseAdInfo.isPopupActivate()) {
            return;
        }
        ActivatePopupInfo activatePopupInfo = ActivatePopupInfo.create(baseAdInfo, duration);
        activatePopupInfos.put(activatePopupInfo.getId(), activatePopupInfo);
        handler.removeMessages(MSG_POPUP_CHECK);
        handler.sendEmptyMessageDelayed(MSG_POPUP_CHECK, POLL_INTERVAL_MS);
    }

    /**
     * Drains what is already in PopupQueue without moving the pending popups.
     */
    public void start() {
        runPopupLoop(null);
    }

    /**
     * onStart runs before the running check, so even when a loop is already draining, the pending
     * popups still reach PopupQueue and that loop picks them up.
     */
    private void flushPopups() {
        runPopupLoop(new PopupLoopCallback() {
            @Override
            public void onStart() {
                List<ActivatePopupInfo> pendingPopups = new ArrayList<>();
                for (Map.Entry<Long, ActivatePopupInfo> entry : activatePopupInfos.entrySet()) {
                    ActivatePopupInfo activatePopupInfo = entry.getValue();
                    if (activatePopupInfo == null) {
                        continue;
                    }
                    pendingPopups.add(activatePopupInfo);
                }
                // only the ones taken: a popup added meanwhile stays for the next flush
                activatePopupInfos.values().removeAll(pendingPopups);
                // A flush that moved nothing sets the flag to false.
                dismissed = !pendingPopups.isEmpty();
                PopupQueue.addAll(pendingPopups, true);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    // Drains the popup queue on a background thread, showing one popup at a time.
    public void runPopupLoop(final PopupLoopCallback callback) {
        // onStart always runs first; onComplete runs both on the early return and after the queue
        // empties. The loop ends only when PopupQueue is empty, and a shown popup leaves the queue
        // through onShow.
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                if (running) {
                    if (callback != null) {
                        callback.onComplete();
                    }
                    return;
                }
                running = true;

                while (!PopupQueue.isEmpty()) {
                    // While a dialog is up, the loop sleeps and rechecks instead of taking the
                    // next popup.
                    if (paused) {
                        try {
                            Thread.sleep(POLL_INTERVAL_MS);
                            continue;
                        } catch (Exception e) {
                            Logger.e(TAG, e.getMessage());
                            continue;
                        }
                    }
                    final ActivatePopupInfo info = PopupQueue.peek();
                    // A null head is dropped by position.
                    if (info == null) {
                        PopupQueue.removeFirst();
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    // Popups that have expired or whose app is not installed are dropped.
                    if (!isReadyToShow(info, now)) {
                        PopupQueue.remove(info);
                        continue;
                    }
                    // Spaces popups apart. Example: onShow at 1000 ms with nextShowDelay 5000 sets
                    // last show time to 6000; a popup checked at 3000 with fetchInterval 2000 gets
                    // intervalDiff -3000 and sleeps 5000 ms, to 8000.
                    long fetchInterval = info.getFetchInterval();
                    long intervalDiff = now - PopupQueue.getLastShowTime();
                    if (intervalDiff < fetchInterval) {
                        // If the popup would be expired, or its app gone, a full fetch interval
                        // from now, it is dropped instead of waited for.
                        if (!isReadyToShow(info, now + fetchInterval)) {
                            PopupQueue.remove(info);
                            continue;
                        }
                        try {
                            Thread.sleep(fetchInterval - intervalDiff);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Leaves when a flush sets dismissed, when the popup expires, or when a
                    // focused activity is in front and canShow allows it; an expired popup is then
                    // dropped by the check below.
                    while (true) {
                        if (dismissed || isExpired(info, System.currentTimeMillis())) {
                            break;
                        }
                        Activity curActivity = ActivityTracker.getInstance().getCurrentActivity();
                        if (curActivity != null && curActivity.hasWindowFocus() && canShow(info)) {
                            break;
                        }
                        try {
                            Thread.sleep(POLL_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e.getMessage());
                        }
                    }
                    if (!dismissed) {
                        // Checked again because the wait may have been long enough for expiry or
                        // an uninstall.
                        if (!isReadyToShow(info, System.currentTimeMillis())) {
                            PopupQueue.remove(info);
                            continue;
                        }
                        // Set before posting so the loop cannot take the next popup before this
                        // one shows; onDismiss clears it.
                        paused = true;
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showPopup(info, ActivatePopupStyleType.typeOf(info.getStyleType()),
                                        System.currentTimeMillis());
                            }
                        });
                    } else {
                        // The popup stays in the queue; clearing the flag and looping starts again
                        // from the queue head, which now includes the flushed popups.
                        dismissed = false;
                    }
                }
                running = false;
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * False when the popup has expired at the given time or its package is not installed.
     */
    private boolean isReadyToShow(ActivatePopupInfo activatePopupInfo, long now) {
        if (isExpired(activatePopupInfo, now)) {
            return false;
        }
        if (!AndroidUtils.isAppInstalled(AppContext.getContext(), activatePopupInfo.getPackageName())) {
            return false;
        }
        return true;
    }

    // A popup may be shown when its mode allows any page or the matching activity is in front.
    private boolean canShow(ActivatePopupInfo info) {
        return (info.getShowMode() != 0 || isCurrentActivity(info));
    }

    /**
     * Example: created at 10000 with valid duration 5000, it counts as expired from 15000 on,
     * since 5000 >= 5000.
     */
    private boolean isExpired(ActivatePopupInfo info, long now) {
        return now - info.getCreateTime() >= info.getValidDuration();
    }

    /**
     * Compares the stored activity name with the fully qualified class name of the activity in
     * front; no current activity means false.
     */
    private boolean isCurrentActivity(ActivatePopupInfo info) {
        Activity curActivity = ActivityTracker.getInstance().getCurrentActivity();
        if (curActivity == null) {
            return false;
        }

        return TextUtils.equals(info.getActivityName(), curActivity.getClass().getName());
    }

    /**
     * Popups without remote launch open their deep link directly. Otherwise a remote launch is
     * tried between two tracked events, and the deep link is used only if the launch fails.
     */
    private void processPopup(ActivatePopupInfo activatePopupInfo) {
        try {
            String deepLink = activatePopupInfo.getDeepLink();
            if (!activatePopupInfo.isRemoteLaunch()) {
                openDeepLink(activatePopupInfo.getDeepLink(), activatePopupInfo.getPackageName());
                return;
            }

            AdEventTracker.track(activatePopupInfo.getTagId(), activatePopupInfo.getAdConfig(),
                    StringCipher.decrypt(new byte[]{}, ""),
                    null, System.currentTimeMillis(), null);

            boolean success = remoteInstallProxy.launchApp(activatePopupInfo.getLaunchInfo(),
                    activatePopupInfo.getPackageName(), deepLink);
            AdEventTracker.track(activatePopupInfo.getTagId(), activatePopupInfo.getAdConfig(),
                    success ? StringCipher.decrypt(new byte[]{}, "")
                            : StringCipher.decrypt(new byte[]{}, ""),
                    null, System.currentTimeMillis(), null);
            if (!success) {
                openDeepLink(activatePopupInfo.getDeepLink(), activatePopupInfo.getPackageName());
            }
        } catch (Throwable e) {
            // Any failure, including one in the deep-link fallback, is logged rather than thrown
            // into the click handler.
            Logger.e(TAG, StringCipher.decrypt(new byte[]{}, ""), e);
        }

    }

    private void openDeepLink(String deepLink, String packageName) {
        Logger.i(TAG, StringCipher.decrypt(new byte[]{}, ""), deepLink);
        // Uses the app context, so no current activity is needed to open the link.
        DeeplinkHandler.getInstance().open(AppContext.getContext(), deepLink, packageName);
    }

    /**
     * Runs on the UI thread, posted by the loop. Tracks a show event whose value depends on
     * whether the named activity is in front, closes any earlier dialog, then builds the dialog
     * for the given style.
     */
    private void showPopup(final ActivatePopupInfo activatePopupInfo, final ActivatePopupStyleType popupStyle, final long showTime) {
        AdEventTracker.track(activatePopupInfo.getTagId(), activatePopupInfo.getAdConfig(),
                StringCipher.decrypt(new byte[]{}, ""),
                isCurrentActivity(activatePopupInfo) ?
                        StringCipher.decrypt(new byte[]{}, "") :
                        StringCipher.decrypt(new byte[]{}, ""),
                showTime, "");

        dismissCurrentPopup();

        currentDialog = popupStyle.create();
        currentDialog.show(activatePopupInfo, new PopupDialog.Listener() {
            @Override
            public void onClick(View anchorView) {
                AdEventTracker.track(activatePopupInfo.getTagId(), activatePopupInfo.getAdConfig(),
                        StringCipher.decrypt(new byte[]{}, ""),
                        StringCipher.decrypt(new byte[]{}, ""),
                        showTime, "");
                // The dialog is closed before processPopup runs, so it is gone when the app is
                // launched.
                dismissCurrentPopup();
                processPopup(activatePopupInfo);
            }

            @Override
            public void onClose(View anchorView) {
                dismissCurrentPopup();
            }

            @Override
            public void onShow() {
                AdEventTracker.track(activatePopupInfo.getTagId(), activatePopupInfo.getAdConfig(),
                        StringCipher.decrypt(new byte[]{}, ""),
                        popupStyle == ActivatePopupStyleType.POPUP_A
                                ? StringCipher.decrypt(new byte[]{}, "")
                                : StringCipher.decrypt(new byte[]{}, ""),
                        showTime, "");
                // Queue updates run on the background executor, where the loop also works on the
                // queue. Removing the popup here is what lets the loop move past it, and the last
                // show time is pushed forward by nextShowDelay.
                ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        PopupQueue.remove(activatePopupInfo);
                        PopupQueue.setLastShowTime(System.currentTimeMillis() + activatePopupInfo.getNextShowDelay());
                    }
                });
            }

            @Override
            public void onDismiss() {
                // Releases the loop, which then applies the spacing interval to the next popup.
                paused = false;
                currentDialog = null;
                AdEventTracker.track(activatePopupInfo.getTagId(), activatePopupInfo.getAdConfig(),
                        StringCipher.decrypt(new byte[]{}, ""),
                        StringCipher.decrypt(new byte[]{}, ""),
                        showTime, "");

                ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // keeps the next-show delay that onShow set, if it reaches further
                        PopupQueue.setLastShowTime(Math.max(PopupQueue.getLastShowTime(), System.currentTimeMillis()));
                    }
                });
            }
        });
    }

    /**
     * Clearing the field after dismiss makes a repeated call, as from a click followed by
     * onDismiss, do nothing.
     */
    private void dismissCurrentPopup() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Runs on the main looper and turns MSG_POPUP_CHECK into flushPopups; it holds the manager
     * weakly and ignores messages once that reference is gone.
     */
    public static class PopupHandler extends Handler {
        private WeakReference<ActivatePopupManager> managerRef;

        public PopupHandler(Looper looper, ActivatePopupManager manager) {
            super(looper);
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            if (managerRef == null) {
                return;
            }
            ActivatePopupManager manager = managerRef.get();
            if (manager == null) {
                return;
            }
            if (msg.what == MSG_POPUP_CHECK) {
                manager.flushPopups();
            }
        }
    }

    /**
     * Calls from runPopupLoop's background thread: onStart before the running check, and
     * onComplete when that call's work ends.
     */
    public interface PopupLoopCallback {
        void onComplete();

        void onStart();
    }
}
