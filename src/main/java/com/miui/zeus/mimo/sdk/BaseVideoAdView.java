/*
 * Plays a video ad, or shows a still image for a fixed time when no playable video exists, and
 * reports playback milestones to ad tracking. Subclasses build the child views and return the
 * video and background image views. The constructor wires the player callbacks, then setAdInfo
 * picks image or video mode and starts the source. One self-reposting runnable drives progress: in
 * image mode it counts up in 1000 ms steps, and in video mode it polls the player every 500 ms and
 * turns position into a percentage for quartile events. The prepared and reported flags are shared
 * by the callbacks, the runnable and pause/resume, and nearly every method first offers the call
 * to PatchProxy and returns its result when the proxy reports the call as handled.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.track.AdEvent;
import com.miui.zeus.mimo.sdk.video.TextureVideoView;
import com.miui.zeus.xiaomivideo.ZeusPlayer;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import mimo_1011.text.cipher.StringCipher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseVideoAdView extends FrameLayout {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Action string that the volume receiver's intent filter is built from; it is decoded once
     * when the class loads.
     */
    private static final String volumeAction =
            StringCipher.decrypt(new byte[]{}, "");
    private static final String fallbackText =
            StringCipher.decrypt(new byte[]{},
                    "");
    private static final String tag = BaseVideoAdView.class.getSimpleName();

    private ImageView backgroundImage;
    private TextureVideoView videoView;
    private AudioManager audioManager;

    /**
     * prepared is set by the prepared callback and cleared on completion or render error, and it
     * gates video-mode polling. The other flags keep start, each quartile and finish reported at
     * most once; only the static setters below clear any of them.
     */
    private boolean prepared, startReported, q1Reported, q2Reported, q3Reported, finishReported;
    /**
     * Elapsed time in image mode. Only the progress runnable and addProgress advance it; it starts
     * at 0 and is never reset here.
     */
    private int progress;
    /**
     * Image-mode display length, in the same units as progress, taken from the ad's control
     * duration in setAdInfo. Video mode ignores it and reads the player's duration on each tick.
     */
    private int duration;

    private File videoFile;
    /**
     * Copy-on-write, so callbacks can iterate listeners while another call adds to or clears the
     * list without a ConcurrentModificationException.
     */
    private final List<VideoAdListener> listeners = new CopyOnWriteArrayList<>();
    public BaseAdInfo adInfo;
    /**
     * Starts true, but initViews overwrites it at once from the system music volume through
     * updateVolumeState.
     */
    public boolean muted = true;

    // 播放的是图片，是否是图片模式
    private boolean picMode = false;
    /**
     * Guards registration so repeated attach or detach calls never register twice and never
     * unregister a receiver that is not registered, which Android rejects with
     * IllegalArgumentException.
     */
    private boolean volumeReceiverRegistered;
    private VolumeChangeReceiver volumeReceiver = new VolumeChangeReceiver();

    /**
     * 1 is the default. In setDisplayMode, only the value 2 selects the wrap-width layout; every
     * other value uses the fill-width layout.
     */
    private int displayMode = 1;

    public BaseVideoAdView(Context context) {
        this(context, null);
    }

    public BaseVideoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseVideoAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews runs inside the superclass constructor, so a subclass's initSubViews executes
        // before that subclass's own field initializers and constructor body.
        initViews(context);
    }

    /**
     * After the subclass builds its layout, this fetches the two views, attaches the three player
     * listeners and reads the current mute state. release later detaches the same listeners.
     */
    private void initViews(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 2799, new Class[]{Context.class}, Void.TYPE).isSupported) {
            return;
        }
        initSubViews(context);

        videoView = getTextureVideoView();
        backgroundImage = getBackgroundImageView();
        // The service name passed here is a decoded string, and the result is cast to
        // AudioManager.
        audioManager = (AudioManager) context.getSystemService(StringCipher.decrypt(new byte[]{}, ""));
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnRenderListener(renderListener);
        // Reads the system music volume into muted and passes the result to onMuteChanged, so the
        // subclass shows the correct state before any ad is set.
        updateVolumeState();
    }

    public void setDisplayMode(int dm) {
        if (PatchProxy.proxy(new Object[]{new Integer(dm)}, this, changeQuickRedirect, false, 2800, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        // Passing the current mode again returns early, so the layout params are not reassigned
        // and no new layout is requested.
        if (displayMode == dm) return;
        displayMode = dm;
        // The cast requires the video view's layout params to be FrameLayout.LayoutParams;
        // otherwise it throws ClassCastException.
        LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Mode 2 makes the video wrap its width and fill the height. Any other value fills the
        // width and wraps the height.
        if (dm == 2) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        videoView.setLayoutParams(params);
    }

    /**
     * Called from the constructor before the video and image views are fetched; it must build the
     * subclass layout so the two getters below can return its views.
     */
    public abstract void initSubViews(Context context);

    /**
     * May return null; every use of the background image below checks it for null first.
     */
    public abstract ImageView getBackgroundImageView();

    /**
     * Must not return null, because initViews and later calls invoke methods on the result without
     * a check.
     */
    public abstract TextureVideoView getTextureVideoView();

    /**
     * Returns false for a null context or an Activity that ActivityUtils reports as destroyed, and
     * true for any other context.
     */
    private boolean isContextValid(Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 2802, new Class[]{Context.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            return !ActivityUtils.isDestroyed((Activity) context);
        }
        return true;
    }

    public void setAdInfo(BaseAdInfo adInfo) {
        if (PatchProxy.proxy(new Object[]{adInfo}, this, changeQuickRedirect, false, 2801, new Class[]{BaseAdInfo.class}, Void.TYPE).isSupported) {
            return;
        }
        // When the view counts as detached, nothing is changed, so adInfo, the mode and the source
        // stay as they were.
        if (ActivityUtils.isDetached(this)) return;

        Logger.info(tag, StringCipher.decrypt(new byte[]{}, ""));
        // The player choice is stored on the ad info as "1" or "0" and applied to the video view
        // before any path is set.
        boolean isXiaomiPlayerType = PlayerTypeResolver.getInstance().isXiaomiPlayerEnabled(adInfo);
        this.adInfo = adInfo;
        this.adInfo.setVideoPlayerType(isXiaomiPlayerType ? String.valueOf(1) : String.valueOf(0));
        videoView.setUseXiaomiVideoPlayer(isXiaomiPlayerType);

        // A missing local path falls back to the cache manager's path for the video URL. The file
        // is kept only when TrackingUtils accepts the path; otherwise videoFile becomes null.
        String localPath = adInfo.getVideoLocalPath();
        if (TextUtils.isEmpty(localPath)) {
            localPath = VideoCacheManager.getInstance().getLocalPath(adInfo.getVideoUrl(), false);
        }
        if (TrackingUtils.isValidPath(localPath)) {
            videoFile = new File(localPath);
        } else {
            videoFile = null;
        }

        // Image mode is chosen only for an ad that is not in fast mode and has no local video
        // file; fast-mode ads still stream from the disk cache below. Nothing here sets picMode
        // back to false.
        if (!this.adInfo.isFastModeVideo() && (videoFile == null)) {
            picMode = true;
        }

        // The background image uses the local image path and falls back to the asset image URL
        // when that path is empty.
        String imgLocalPath = adInfo.getImgLocalPath();
        if (TextUtils.isEmpty(imgLocalPath)) {
            imgLocalPath = adInfo.getAssetImageUrl();
        }

        if (imgLocalPath != null) {
            if (backgroundImage != null) {
                final String imageUrl = imgLocalPath;
                // The Glide load runs as a posted task and rechecks the context first, because the
                // Activity may be destroyed by then, and Glide refuses to start a load for a
                // destroyed Activity.
                ThreadUtils.post(new Runnable() {
                    public static ChangeQuickRedirect changeQuickRedirect;

                    @Override
                    public void run() {
                        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2827, new Class[0], Void.TYPE).isSupported) {
                            return;
                        }
                        if (!checkContextValid(BaseVideoAdView.this, BaseVideoAdView.this.getContext())) {
                            return;
                        }
                        Glide.with(BaseVideoAdView.this.getContext()).load(imageUrl)
                                .into(backgroundImage);
                    }
                });
            }
        }

        // Image mode hides the video view, notifies listeners, reports PIC_START and starts the
        // countdown. Removing pending callbacks before posting keeps a second call from running
        // two loops at once.
        if (picMode) {
            if (backgroundImage != null) {
                backgroundImage.setVisibility(View.VISIBLE);
            }
            videoView.setVisibility(View.GONE);
            // The control duration is cast to int, which drops any fractional part.
            this.duration = (int) adInfo.getAdControlDuration();
            for (VideoAdListener listener: listeners) {
                listener.onPicMode();
            }
            reportAdEvent(AdEvent.PIC_START);
            removeCallbacks(progressRunnable);
            post(progressRunnable);
        } else {
            videoView.setShouldRequestAudioFocus(false);
            // 当不播放图片时，默认不申请 AudioFocus
            if (TrackingUtils.isValidFile(videoFile)) {
                videoView.setVideoPath(videoFile);
            } else if (this.adInfo.isFastModeVideo()) {
                File cachedFile = VideoDiskCache.getInstance().getCachedFile(this.adInfo.getVideoUrl());
                if (TrackingUtils.isValidFile(cachedFile)) {
                    videoView.setVideoPath(cachedFile);
                } else {
                    videoView.setVideoPath(VideoDiskCache.getInstance().getCachedFile(this.adInfo.getVideoUrl(), this.adInfo.isUseMsaDiskLruCache()));
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2814, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.onAttachedToWindow();
        // Registration is tied to window attachment, and onDetachedFromWindow undoes it, so
        // broadcasts arrive only while the view is on screen.
        registerVolumeReceiver();
    }

    @Override
    public void onDetachedFromWindow() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2815, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        super.onDetachedFromWindow();
        unregisterVolumeReceiver();
    }

    private void registerVolumeReceiver() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2817, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (!volumeReceiverRegistered) {
            volumeReceiverRegistered = true;
            // getContext() is used here and in unregisterVolumeReceiver, so both calls act on the
            // same context.
            getContext().registerReceiver(volumeReceiver, getVolumeBroadcastIntentFilter());
        }
    }

    private void unregisterVolumeReceiver() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2816, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        if (volumeReceiverRegistered) {
            volumeReceiverRegistered = false;
            getContext().unregisterReceiver(volumeReceiver);
        }
    }

    public boolean isPicMode() {
        return this.picMode;
    }

    public boolean isPlaying() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2803, new Class[0], Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // Returns false when there is no video view, and also in image mode, where the video view
        // is never started.
        return videoView != null && videoView.isPlaying();
    }

    public void pause() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2804, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // Listeners and the VIDEO_PAUSE event fire only when the player was actually playing.
        // VIDEO_PAUSE is sent only after VIDEO_START was reported.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            for (VideoAdListener listener: listeners) {
                listener.onVideoPause();
            }
            if (startReported) {
                reportAdEvent(AdEvent.VIDEO_PAUSE);
            }
        }
        // Runs even when nothing was playing, so in image mode pause also freezes the countdown at
        // its current progress.
        removeCallbacks(progressRunnable);
    }

    public void release() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2813, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // Stops playback and the progress loop, drops every listener and detaches the player
        // callbacks. Any Exception in one step is caught and ignored, and the remaining steps in
        // the block are then skipped.
        try {
            videoView.stopPlayback();
            removeCallbacks(progressRunnable);
            listeners.clear();
            videoView.setOnCompletionListener(null);
            videoView.setOnPreparedListener(null);
            videoView.setOnRenderListener(null);
        } catch (Exception e) {
        }
    }

    public void resume() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2805, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // In image mode the video view is not playing, so this branch also reposts the runnable
        // and the image countdown continues from where pause left it; for example, pausing at 3000
        // of 5000 and resuming carries on at 3000.
        if (videoView != null && !videoView.isPlaying()) {
            videoView.resume();
            for (VideoAdListener listener: listeners) {
                listener.onVideoResume();
            }
            // As in pause, VIDEO_RESUME is reported only once VIDEO_START has been reported.
            if (startReported) {
                reportAdEvent(AdEvent.VIDEO_RESUME);
            }
            removeCallbacks(progressRunnable);
            post(progressRunnable);
        }
    }

    public void setLooping(boolean value) {
        if (PatchProxy.proxy(new Object[]{new Byte(value ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 2819, new Class[]{Boolean.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        if (videoView != null) {
            videoView.setLooping(value);
        }
    }

    public int getCurrentPosition() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2820, new Class[0], Integer.TYPE);
        if (proxyResult.isSupported) {
            return (Integer) proxyResult.result;
        }
        // Returns 0 when there is no video view.
        if (videoView != null) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    public void setMute(boolean mute) {
        if (PatchProxy.proxy(new Object[]{new Byte(mute ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 2809, new Class[]{Boolean.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        // The system music volume is touched only when it is currently 0. Unmuting then raises it
        // to 30% of the maximum; for example, a maximum of 15 gives (int) 4.5 = 4. Muting sets it
        // to 0 again.
        if (isMuted()) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = mute ? 0 : (int) (maxVolume * 0.3);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        this.muted = mute;
        // The player's own volume is set to 0 or 1 separately from the system stream, and the
        // subclass is notified with the new flag.
        videoView.setVolume(mute ? 0.f : 1.f);
        onMuteChanged(muted);
    }

    public abstract void onMuteChanged(boolean mute);

    private int getOriginalVolume() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2806, new Class[0], Integer.TYPE);
        if (proxyResult.isSupported) {
            return (Integer) proxyResult.result;
        }
        // Returns -1 without an AudioManager, so isMuted then reads false.
        if (audioManager == null) {
            return -1;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private boolean isMuted() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2807, new Class[0], Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        return getOriginalVolume() == 0;
    }

    public void updateVolumeState() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2808, new Class[0], Void.TYPE).isSupported) {
            return;
        }
        // Reads mute from the system music stream and ignores the player's own volume. The
        // prepared callback calls this, and so does initViews.
        muted = isMuted();
        onMuteChanged(muted);
    }

    private void reportProgressQuartile(int progress) {
        if (PatchProxy.proxy(new Object[]{new Integer(progress)}, this, changeQuickRedirect, false, 2810, new Class[]{Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        // The else-if chain reports at most one milestone per call, so a jump from 10 to 80
        // reports Q1 on this tick and Q2 on the next. The 95 threshold sends VIDEO_FINISH early,
        // and the completion callback sends it only if this has not.
        if (progress >= 25 && !q1Reported) {
            q1Reported = true;
            reportAdEvent(AdEvent.VIDEO_Q1);
        } else if (progress >= 50 && !q2Reported) {
            q2Reported = true;
            reportAdEvent(AdEvent.VIDEO_Q2);
        } else if (progress >= 75 && !q3Reported) {
            q3Reported = true;
            reportAdEvent(AdEvent.VIDEO_Q3);
        } else if (progress >= 95 && !finishReported) {
            finishReported = true;
            reportAdEvent(AdEvent.VIDEO_FINISH);
        }
    }

    private void reportAdEvent(AdEvent event) {
        if (PatchProxy.proxy(new Object[]{event}, this, changeQuickRedirect, false, 2811, new Class[]{AdEvent.class}, Void.TYPE).isSupported) {
            return;
        }
        // Requires adInfo to be set. The only difference between the branches is the "true" or
        // "false" string, which comes from the fast-mode flag and is passed to AdError.create.
        if (adInfo.isFastModeVideo()) {
            AdEventReporter.report(event, adInfo, AdError.create(String.valueOf(true)));
        } else {
            AdEventReporter.report(event, adInfo, AdError.create(String.valueOf(false)));
        }
    }

    private void reportVideoEvent(boolean error, String reason, String detail) {
        if (PatchProxy.proxy(new Object[]{error ? (byte) 1 : 0, reason, detail}, this, changeQuickRedirect, false, 2821, new Class[]{Boolean.TYPE, String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        // Nothing is tracked without ad info. Fast-mode ads are always tracked; other ads only
        // when the local video file exists. The event name and status are decoded strings picked
        // by the error flag.
        if (this.adInfo == null) return;
        if (adInfo.isFastModeVideo()) {
            AdEventTracker.track(adInfo.getUpId(),
                    adInfo.getAdConfig(),
                    StringCipher.decrypt(new byte[]{}, ""),
                    error ? StringCipher.decrypt(new byte[]{}, "") : StringCipher.decrypt(new byte[]{}, ""),
                    System.currentTimeMillis(),
                    reason,
                    detail);
        } else if (this.videoFile != null && this.videoFile.exists()) {
            AdEventTracker.track(adInfo.getUpId(),
                    adInfo.getAdConfig(),
                    StringCipher.decrypt(new byte[]{}, ""),
                    error ? StringCipher.decrypt(new byte[]{}, "") : StringCipher.decrypt(new byte[]{}, ""),
                    System.currentTimeMillis(),
                    reason,
                    detail);
        }
    }

    private IntentFilter getVolumeBroadcastIntentFilter() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2818, new Class[0], IntentFilter.class);
        if (proxyResult.isSupported) {
            return (IntentFilter) proxyResult.result;
        }
        // The filter holds the single decoded volume action; onReceive checks the action again.
        IntentFilter filter = new IntentFilter();
        filter.addAction(volumeAction);
        return filter;
    }

    private final TextureVideoView.OnCompletionListener completionListener = new TextureVideoView.OnCompletionListener() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void onCompletion(ZeusPlayer player) {
            if (PatchProxy.proxy(new Object[]{player}, this, changeQuickRedirect, false, 2828, new Class[]{ZeusPlayer.class}, Void.TYPE).isSupported) {
                return;
            }
            // Clearing prepared ends the video polling loop at its next run. Listeners hear
            // onVideoEnd on every completion, but VIDEO_FINISH is reported only if the 95%
            // threshold has not already sent it.
            prepared = false;
            for (VideoAdListener listener: listeners) {
                listener.onVideoEnd();
            }
            if (!finishReported) {
                finishReported = true;
                reportAdEvent(AdEvent.VIDEO_FINISH);
            }
        }
    };

    private final TextureVideoView.OnPreparedListener preparedListener = new TextureVideoView.OnPreparedListener() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void onPrepared(ZeusPlayer player) {
            if (PatchProxy.proxy(new Object[]{player}, this, changeQuickRedirect, false, 2829, new Class[]{ZeusPlayer.class}, Void.TYPE).isSupported) {
                return;
            }
            // The system volume is read before listeners hear onVideoStart, so they see the
            // current muted value.
            updateVolumeState();

            prepared = true;
            // Playback starts as soon as the source is prepared, and polling restarts with any
            // pending tick removed first. Listeners get onVideoStart on every prepare, but
            // VIDEO_START is reported only once.
            videoView.start();
            removeCallbacks(progressRunnable);
            post(progressRunnable);
            for (VideoAdListener listener: listeners) {
                listener.onVideoStart();
            }
            if (!startReported) {
                startReported = true;
                reportAdEvent(AdEvent.VIDEO_START);
            }
        }
    };

    private final TextureVideoView.OnRenderListener renderListener = new TextureVideoView.OnRenderListener() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void onRenderSuccess(ZeusPlayer player) {
            if (PatchProxy.proxy(new Object[]{player}, this, changeQuickRedirect, false, 2830, new Class[]{ZeusPlayer.class}, Void.TYPE).isSupported) {
                return;
            }
            for (VideoAdListener listener: listeners) {
                listener.onCreateViewSuccess(player);
            }
            // A successful render is tracked as a non-error with the reason "0".
            notifyReport(BaseVideoAdView.this, false, String.valueOf(0),
                    StringCipher.decrypt(new byte[]{}, ""));
        }

        @Override
        public boolean onRenderError(ZeusPlayer player, int what, int extra, Throwable e) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{player, new Integer(what), new Integer(extra), e}, this, changeQuickRedirect, false, 2831, new Class[]{ZeusPlayer.class, Integer.TYPE, Integer.TYPE, Throwable.class}, Boolean.TYPE);
            if (proxyResult.isSupported) {
                return (Boolean) proxyResult.result;
            }
            // Logs both error codes, then clears prepared so polling stops, and tells listeners
            // about the error.
            Logger.e(tag, StringCipher.decrypt(new byte[]{}, "") + what + StringCipher.decrypt(new byte[]{}, "") + extra);
            prepared = false;
            for (VideoAdListener listener: listeners) {
                listener.onVideoError();
            }

            String txt;
            // The tracked detail always holds both codes and adds the exception message only when
            // one exists. The extra code is used as the reason.
            if (null == e || null == e.getMessage()) {
                txt = StringCipher.decrypt(new byte[]{}, "") + what + StringCipher.decrypt(new byte[]{}, "") + extra;
            } else {
                txt = StringCipher.decrypt(new byte[]{}, "") + what + StringCipher.decrypt(new byte[]{},
                        "") + extra + StringCipher.decrypt(new byte[]{},
                        "") + e.getMessage();
            }

            notifyReport(BaseVideoAdView.this, true, String.valueOf(extra), txt);
            // Always returns true after handling the error.
            return true;
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        public static ChangeQuickRedirect changeQuickRedirect;

        @Override
        public void run() {
            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 2832, new Class[0], Void.TYPE).isSupported) {
                return;
            }
            // Image mode sends an update, adds 1000 and reposts one second later. For a duration
            // of 5000, updates go out at 0, 1000, ..., 5000, which is six calls. Progress then
            // reaches 6000, which is past the duration, so listeners get onPicEnd and PIC_FINISH
            // is reported once.
            if (picMode && progress <= duration) {
                try {
                    for (VideoAdListener listener: listeners) {
                        listener.onVideoProgressUpdate(progress, duration);
                    }
                    progress += 1000;
                } catch (Exception e) {
                    Logger.e(tag, StringCipher.decrypt(new byte[]{}, ""), e);
                } finally {
                    // The finally block decides the next step even when a listener throws. An
                    // exception skips that tick's add of 1000, so the same progress value is sent
                    // again.
                    if (progress <= duration) {
                        postDelayed(progressRunnable, 1000);
                    } else {
                        for (VideoAdListener listener: listeners) {
                            listener.onPicEnd();
                        }
                        dispatchAdEvent(BaseVideoAdView.this, AdEvent.PIC_FINISH);
                    }
                }
            } else if (prepared && (videoView != null)) {
                try {
                    if (videoView.isPlaying()) {
                        final int position = videoView.getCurrentPosition();
                        if (position >= 0) {
                            final int videoDuration = videoView.getDuration();
                            if (videoDuration >= 0) {
                                // The percentage is truncated. For example, position 3000 of 12000
                                // gives 25 and triggers Q1 through reportProgress.
                                int percent = (int) (position * 100f / videoDuration);
                                Logger.debug(tag, StringCipher.decrypt(new byte[]{}, "") + percent + StringCipher.decrypt(new byte[]{}, ""));
                                reportProgress(BaseVideoAdView.this, percent);
                                for (VideoAdListener listener: listeners) {
                                    listener.onVideoProgressUpdate(position, videoDuration);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(tag, StringCipher.decrypt(new byte[]{}, ""), e);
                } finally {
                    // The loop reposts every 500 ms while prepared. Once completion or an error
                    // clears prepared, the next run matches neither branch and the loop ends.
                    postDelayed(progressRunnable, 500);
                }
            }
        }
    };

    /**
     * Receives events from the player callbacks, the progress runnable, pause and resume,
     * setAdInfo and the volume receiver. onPicMode and onPicEnd fire only in image mode.
     */
    public interface VideoAdListener {
        void onVideoStart();
        void onVolumeChanged(boolean isSilent);
        void onVideoEnd();
        void onVideoError();
        void onVideoPause();
        void onVideoResume();
        void onVideoProgressUpdate(int currentPosition, int duration);
        void onCreateViewSuccess(ZeusPlayer player);

        // 播放图片模式
        void onPicMode();
        // 播放图片完成
        void onPicEnd();
    }

    public void setOnVideoAdListener(VideoAdListener listener) {
        if (PatchProxy.proxy(new Object[]{listener}, this, changeQuickRedirect, false, 2812, new Class[]{VideoAdListener.class}, Void.TYPE).isSupported) {
            return;
        }
        // A listener already in the list, by equals, is not added again. No method removes a
        // single listener, and release clears them all.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public class VolumeChangeReceiver extends BroadcastReceiver {
        public static ChangeQuickRedirect changeQuickRedirect;

        private VolumeChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (PatchProxy.proxy(new Object[]{context, intent}, this, changeQuickRedirect, false, 2833, new Class[]{Context.class, Intent.class}, Void.TYPE).isSupported) {
                return;
            }
            // Ignores the broadcast when there is no intent or AudioManager, when the action is
            // empty or different, or when the stream-type extra is not STREAM_MUSIC. A missing
            // extra reads as -1 and is ignored.
            if (intent != null && audioManager != null) {
                String action = intent.getAction();
                if (TextUtils.isEmpty(action) || !TextUtils.equals(action, StringCipher.decrypt(new byte[]{}, ""))) return;
                int type = intent.getIntExtra(StringCipher.decrypt(new byte[]{}, ""), -1);
                if (type != AudioManager.STREAM_MUSIC) return;
                boolean silent = isSilent(BaseVideoAdView.this);
                // Listeners hear onVolumeChanged only when the silent state differs from muted.
                // muted is updated here, but onMuteChanged is not called, unlike in setMute and
                // updateVolumeState.
                if (muted != isSilent(BaseVideoAdView.this)) {
                    muted = silent;
                    for (VideoAdListener listener: listeners) {
                        listener.onVolumeChanged(silent);
                    }
                }
            }
        }
    }

    public BaseAdInfo getAdInfo() {
        return this.adInfo;
    }

    /**
     * These static helpers give the anonymous classes and other callers access to private members.
     * Each one only delegates, reads or assigns a field, except that the delegating ones also
     * offer the call to PatchProxy first.
     */
    public static boolean checkContextValid(BaseVideoAdView baseVideoAdView, Context context) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{baseVideoAdView, context}, null, changeQuickRedirect, true, 2822, new Class[]{BaseVideoAdView.class, Context.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        return baseVideoAdView.isContextValid(context);
    }

    public static int getProgress(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.progress;
    }

    public static int getDuration(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.duration;
    }

    public static AudioManager getAudioManager(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.audioManager;
    }

    public static boolean isSilent(BaseVideoAdView baseVideoAdView) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{baseVideoAdView}, null, changeQuickRedirect, true, 2826, new Class[]{BaseVideoAdView.class}, Boolean.TYPE);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        return baseVideoAdView.isMuted();
    }

    public static ImageView getBackgroundImage(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.backgroundImage;
    }

    public static boolean isPicModeOf(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.picMode;
    }

    public static void notifyReport(BaseVideoAdView baseVideoAdView, boolean error, String reason, String detail) {
        if (PatchProxy.proxy(new Object[]{baseVideoAdView, error ? (byte) 1 : 0, reason, detail}, null, changeQuickRedirect, true, 2824, new Class[]{BaseVideoAdView.class, Boolean.TYPE, String.class, String.class}, Void.TYPE).isSupported) {
            return;
        }
        baseVideoAdView.reportVideoEvent(error, reason, detail);
    }

    public static void reportProgress(BaseVideoAdView baseVideoAdView, int progress) {
        if (PatchProxy.proxy(new Object[]{baseVideoAdView, Integer.valueOf(progress)}, null, changeQuickRedirect, true, 2825, new Class[]{BaseVideoAdView.class, Integer.TYPE}, Void.TYPE).isSupported) {
            return;
        }
        baseVideoAdView.reportProgressQuartile(progress);
    }

    /**
     * Returns the value it was given, so the call can be used as an expression.
     */
    public static boolean setStartReported(BaseVideoAdView baseVideoAdView, boolean reported) {
        baseVideoAdView.startReported = reported;
        return reported;
    }

    public static boolean setFinishReported(BaseVideoAdView baseVideoAdView, boolean reported) {
        baseVideoAdView.finishReported = reported;
        return reported;
    }

    public static String getLogTag() {
        return tag;
    }

    /**
     * Adds the delta and returns the new total; for example, progress 2000 plus 1000 stores and
     * returns 3000.
     */
    public static int addProgress(BaseVideoAdView baseVideoAdView, int delta) {
        int progress = baseVideoAdView.progress + delta;
        baseVideoAdView.progress = progress;
        return progress;
    }

    public static boolean setPrepared(BaseVideoAdView baseVideoAdView, boolean prepared) {
        baseVideoAdView.prepared = prepared;
        return prepared;
    }

    public static void dispatchAdEvent(BaseVideoAdView baseVideoAdView, AdEvent event) {
        if (PatchProxy.proxy(new Object[]{baseVideoAdView, event}, null, changeQuickRedirect, true, 2823, new Class[]{BaseVideoAdView.class, AdEvent.class}, Void.TYPE).isSupported) {
            return;
        }
        baseVideoAdView.reportAdEvent(event);
    }

    /**
     * Returns the field itself rather than a copy, so changes made through it affect which
     * listeners are notified.
     */
    public static List getListeners(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.listeners;
    }

    public static Runnable getProgressRunnable(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.progressRunnable;
    }

    public static boolean isStartReported(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.startReported;
    }

    public static TextureVideoView getVideoView(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.videoView;
    }

    public static boolean isFinishReported(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.finishReported;
    }

    /**
     * Reads the same prepared flag that gates video-mode polling in the progress runnable.
     */
    public static boolean isPrepared(BaseVideoAdView baseVideoAdView) {
        return baseVideoAdView.prepared;
    }
}
