/*
 * Fills an interstitial template view with one ad's data and runs its video lifecycle, passing
 * user interactions and playback events on to an InterstitialTemplateCallback. The caller sets the
 * template view, ad info, video-ad flag, background bitmap and callback, then calls bind(). bind()
 * gets each optional sub-view from the template, skips any that are null, fills it from BaseAdInfo
 * and wires its clicks; most clicks end in callback.onAdClick. The video view reports back through
 * the two listener interfaces, which update the shared position and duration that isSkipAllowed
 * reads. When a video ad finishes, the player is released and resetViews switches the layout to
 * the end page.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.miui.zeus.mimo.sdk.ad.interstitial.InterstitialPromotionController;
import com.miui.zeus.mimo.sdk.ad.interstitial.InterstitialTemplateType;
import com.miui.zeus.mimo.sdk.ad.interstitial.view.InterstitialSkipCountDownView;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.track.AdEvent;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;
import com.miui.zeus.mimo.sdk.view.DownloadBtnView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateAppIconView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateAppInfoView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateMarkView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateScoreView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateSixElementsView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateVideoTipsView;
import com.miui.zeus.xiaomivideo.ZeusPlayer;

/**
 * Implements both video listener interfaces so the TemplateVideoView can report straight to this
 * binder. The videoAd flag decides looping, whether the close, score and background views show
 * during playback, whether skipping is possible, and whether an end page appears.
 */
public class InterstitialTemplateBinder implements BaseVideoAdView.VideoAdListener, TemplateVideoView.TemplateVideoListener {
    /**
     * Delay in milliseconds between app icon flips, handed to ViewFlipper.setFlipInterval, so each
     * icon stays for 3 seconds.
     */
    private static final int FLIP_INTERVAL = 3000;

    private InterstitialTemplateType templateType;
    private ViewGroup adContainer;
    private ViewGroup bottomContentView;
    private ProgressBar videoProgressBar;
    private ImageView closeBtnView;
    private ViewFlipper appIconFlipper;
    private DownloadBtnView downloadView;
    private TemplateVideoView videoView;
    private InterstitialSkipCountDownView skipCountDownView;
    private MimoTemplateScoreView scoreView;
    private ViewGroup imageVideoContainer;
    private ImageView volumeBtnView;
    private ImageView videoBackgroundView;
    /**
     * Last playback position and duration in milliseconds from onVideoProgressUpdate; onVideoStart
     * resets the position to 0, and isSkipAllowed reads both values.
     */
    private long videoPosition;
    private long videoDuration;
    private BaseAdInfo adInfo;
    private InterstitialTemplateView templateView;
    /**
     * Must be set before bind(), because bind() copies it into the video background view only
     * once.
     */
    private Bitmap backgroundBitmap;
    /**
     * True when the video is the ad itself: it plays once, the close button stays hidden until the
     * end page, and finishing shows the end page. False makes the video loop with the close button
     * visible.
     */
    private boolean videoAd;
    private InterstitialTemplateCallback callback;

    /**
     * Requires adInfo and templateView to be set; otherwise it returns without doing anything.
     * Each sub-view is optional, and a missing one is skipped. The order matters: the videoAd flag
     * and background bitmap must already be set, because they are read here only once.
     */
    public void bind() {
        if (adInfo == null || templateView == null) {
            return;
        }
        // 初始隐藏, 广告容器布局完成后显示
        templateView.setVisible(false);
        templateView.setOnPromotionViewClickListener(new InterstitialPromotionController.OnPromotionViewClickListener() {
            @Override
            public void onPromotionViewClick(View view, PromotionClickInfo promotion) {
                if (callback != null) {
                    callback.onAdClick(view, promotion);
                }
            }
        });

        // The type is used later only to leave out the comment count on the horizontal template 8
        // score view.
        templateType = InterstitialTemplateType.typeOf(adInfo);

        imageVideoContainer = templateView.getImageVideoContainer();
        adContainer = templateView.getAdContainer();
        // The runnable runs after the container's current layout pass, so the ad info is applied
        // and the template shown only once the views are measured. It checks templateView again
        // because it runs later.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                if (templateView != null) {
                    templateView.setAdInfo(adInfo);
                    templateView.setVisible(true);
                }
            }
        });

        volumeBtnView = templateView.getVolumeBtnView();
        if (volumeBtnView != null) {
            volumeBtnView.setVisibility(View.VISIBLE);
        }
        videoProgressBar = templateView.getVideoProgressView();
        if (videoProgressBar != null) {
            videoProgressBar.setVisibility(View.VISIBLE);
        }
        videoView = templateView.getVideoView();
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
            videoView.setTemplateVideoListener(this);
            videoView.setOnVideoAdListener(this);
            // Only non-video ads loop. A video ad must reach its end so that onVideoEnd can lead
            // to the end page.
            videoView.setLooping(!videoAd);
            videoView.setAdInfo(adInfo);
        }
        skipCountDownView = templateView.getSkipCountDownView();
        if (skipCountDownView != null) {
            // Stays hidden until the first progress update makes it visible with a countdown.
            skipCountDownView.setVisibility(View.GONE);
            skipCountDownView.setOnItemClickListener(new InterstitialSkipCountDownView.OnItemClickListener() {
                @Override
                public void onAdClick(View view) {
                    createDefaultClickListener().onClick(view);
                }

                @Override
                public void onSkipClick(View view) {
                    // Before skipping is allowed, a tap on the skip area counts as an ad click
                    // with no promotion.
                    if (isSkipAllowed()) {
                        stopVideoOnClick(view);
                    } else if (callback != null) {
                        callback.onAdClick(view, null);
                    }
                }
            });
        }
        closeBtnView = templateView.getCloseBtnView();
        if (closeBtnView != null) {
            final Context context = closeBtnView.getContext();
            if (AndroidUtils.isDarkMode(context)) {
                // In dark mode, replaces the close icon with a drawable whose id TagKeys resolves
                // from the decoded name.
                closeBtnView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), TagKeys.getDrawableId(mimo_1011.text.cipher.StringCipher.decode(new byte[]{}, ""))));
            }
            // Hidden during a video ad; resetViews shows it again on the end page.
            closeBtnView.setVisibility(videoAd ? View.GONE : View.VISIBLE);
        }
        scoreView = templateView.getScoreView();
        if (scoreView != null) {
            scoreView.setScore(adInfo.getAppRatingScore(), adInfo.getAppCommentNum());
            scoreView.setVisibility(videoAd ? View.GONE : View.VISIBLE);
        }
        videoBackgroundView = templateView.getVideoBackgroundView();
        if (videoBackgroundView != null) {
            videoBackgroundView.setImageBitmap(backgroundBitmap);
            // INVISIBLE rather than GONE keeps its layout space while the video plays.
            videoBackgroundView.setVisibility(videoAd ? View.INVISIBLE : View.VISIBLE);
        }

        bottomContentView = templateView.getBottomContentView();
        if (bottomContentView != null) {
            bottomContentView.setVisibility(View.VISIBLE);
            // Posted so the slide-in starts after the view has been measured, because the
            // translation is relative to the view's own height.
            bottomContentView.post(new Runnable() {
                @Override
                public void run() {
                    slideInView(bottomContentView);
                }
            });
        }
        appIconFlipper = templateView.getAppIconView();
        if (appIconFlipper != null) {
            // Passing true starts flipping, unless the ad has a promotion.
            bindAppIcons(appIconFlipper, templateView.getAppIconRoundingRadius(), true, createDefaultClickListener());
        }

        downloadView = templateView.getDownloadView();
        if (downloadView != null) {
            downloadView.bind(adInfo, false, true);
            // Passes whether the ad has a promotion into the download button's bring-to-front
            // setting.
            downloadView.setBringToFront(InterstitialPromotionController.hasPromotion(adInfo));
            if (callback != null) {
                // Lets the callback attach its own handling to the download button; resetViews
                // calls this again for the end page.
                callback.bindDownloadView(downloadView);
            }
        }
        ImageView iconImageView = templateView.getIconImageView();
        if (iconImageView != null) {
            loadAppIcon(iconImageView, templateView.getAppIconRoundingRadius(), createDefaultClickListener());
        }
        TextView brandView = templateView.getBrandView();
        if (brandView != null) {
            brandView.setVisibility(TextUtils.isEmpty(adInfo.getTemplateAppName()) ? View.GONE : View.VISIBLE);
            // The app name is also stored as the view's tag.
            brandView.setTag(adInfo.getTemplateAppName());
            brandView.setText(adInfo.getTemplateAppName());
        }

        TextView summaryView = templateView.getSummaryView();
        if (summaryView != null) {
            summaryView.setVisibility(TextUtils.isEmpty(adInfo.getSummary()) ? View.GONE : View.VISIBLE);
            summaryView.setText(adInfo.getSummary());
        }

        MimoTemplateAppInfoView appInfoView = templateView.getAppInfoView();
        if (appInfoView != null) {
            appInfoView.setAppInfo(adInfo.getTotalDownloadNum(), adInfo.getApkSize());
        }

        MimoTemplateMarkView markView = templateView.getMarkView();
        if (markView != null) {
            markView.setMark(adInfo.getAppTags());
        }

        // Fetches the score view again and sets its score a second time. This later visibility
        // choice replaces the one made above: xenomorp-type ads that are not app downloads hide
        // the score, and all others show it.
        MimoTemplateScoreView scoreView = templateView.getScoreView();
        if (scoreView != null) {
            // The horizontal template 8 passes null for the comment count, so only the rating is
            // given.
            if (templateType == InterstitialTemplateType.TEMPLATE_8_HORIZONTAL) {
                scoreView.setScore(adInfo.getAppRatingScore(), null);
            } else {
                scoreView.setScore(adInfo.getAppRatingScore(), adInfo.getAppCommentNum());
            }
            if (InterstitialTemplateType.isXenomorpType(adInfo) && !adInfo.isAppDownloadAd()) {
                scoreView.setVisibility(View.GONE);
            } else {
                scoreView.setVisibility(View.VISIBLE);
            }
        }

        TextView dspView = templateView.getDspView();
        if (dspView != null) {
            dspView.setText(adInfo.getAdMarkSpannable());
        }

        MimoTemplateVideoTipsView videoTipsView = templateView.getVideoTipsView();
        if (videoTipsView != null) {
            videoTipsView.setAdInfo(adInfo);
            videoTipsView.setOnDismissListener(new MimoTemplateVideoTipsView.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (callback != null) {
                        callback.onTipsDismiss();
                    }
                }
            });
            videoTipsView.setOnItemClickListener(new MimoTemplateVideoTipsView.OnItemClickListener() {
                @Override
                public void onConfirmClick(View view) {
                    if (callback != null) {
                        callback.onTipsConfirmClick(view);
                    }
                }

                @Override
                public void onCancelClick(View view) {
                    if (callback != null) {
                        callback.onTipsCancelClick(view);
                    }
                }

                @Override
                public void onActionClick(View view) {
                    if (callback != null) {
                        callback.onTipsActionClick(view);
                    }
                }

                @Override
                public void onPrivacyClick(View view, String text) {
                    if (callback != null) {
                        callback.onPrivacyClick(view, text);
                    }
                }

                @Override
                public void onPermissionClick(View view, String text) {
                    if (callback != null) {
                        callback.onPermissionClick(view, text);
                    }
                }

                @Override
                public void onIntroductionClick(View view, String text) {
                    if (callback != null) {
                        callback.onIntroductionClick(view, text);
                    }
                }
            });
        }

        MimoTemplateSixElementsView sixElementsView = templateView.getSixElementsView();
        if (sixElementsView != null) {
            // Visible only when the ad asks for the app elements. The last argument is false just
            // for xenomorp-type ads.
            sixElementsView.setVisibility(adInfo.isUseAppElements() ? View.VISIBLE : View.GONE);
            sixElementsView.setElements(adInfo.getAppName(), adInfo.getAppDeveloper(), adInfo.getAppVersion(),
                    adInfo.getAppPrivacy(), adInfo.getAppPermission(), adInfo.getAppIntroduction(), !InterstitialTemplateType.isXenomorpType(adInfo));
            sixElementsView.setOnItemClickListener(new MimoTemplateSixElementsView.OnItemClickListener() {
                @Override
                public void onPrivacyClick(View view, String item) {
                    if (callback != null) {
                        callback.onPrivacyClick(view, item);
                    }
                }

                @Override
                public void onPermissionClick(View view, String item) {
                    if (callback != null) {
                        callback.onPermissionClick(view, item);
                    }
                }

                @Override
                public void onIntroductionClick(View view, String item) {
                    if (callback != null) {
                        callback.onIntroductionClick(view, item);
                    }
                }
            });
        }

        // The player is released before the callback hears about the close, so playback has
        // stopped before the ad is dismissed.
        bindClick(closeBtnView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    videoView.release();
                }
                if (callback != null) {
                    callback.onCloseClick(v);
                }
            }
        });
        bindClick(volumeBtnView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    // Flips the player's current muted field; updateVolumeIcon then reflects the
                    // new state on the button.
                    setMute(!videoView.muted);
                }
            }
        });
        // Each call makes a new default listener. bindClick skips views the template does not
        // provide.
        bindClick(videoBackgroundView, createDefaultClickListener());
        bindClick(imageVideoContainer, createDefaultClickListener());
        bindClick(adContainer, createDefaultClickListener());
        bindClick(templateView.getBottomContentView(), createDefaultClickListener());
        bindClick(downloadView, createDefaultClickListener());
        bindClick(appIconFlipper, createDefaultClickListener());
        bindClick(brandView, createDefaultClickListener());
        bindClick(summaryView, createDefaultClickListener());
        bindClick(dspView, createDefaultClickListener());
    }

    public void setTemplateView(InterstitialTemplateView templateView) {
        this.templateView = templateView;
    }

    public void setVideoAd(boolean videoAd) {
        this.videoAd = videoAd;
    }

    public void setAdInfo(BaseAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void onVideoStart() {
        // Reset so that the skip check starts again from the beginning for this playback.
        videoPosition = 0;
        if (callback != null) {
            callback.onVideoStart();
        }
    }

    @Override
    public void onVideoPause() {
        if (callback != null) {
            callback.onVideoPause();
        }
    }

    @Override
    public void onVideoResume() {
        if (callback != null) {
            callback.onVideoResume();
        }
    }

    @Override
    public void onVideoError() {
    }

    /**
     * Fills the progress bar. Only video ads go on to the finish path, because non-video ads loop.
     */
    @Override
    public void onVideoEnd() {
        if (videoProgressBar != null) {
            videoProgressBar.setProgress(100);
        }
        if (videoAd) {
            onVideoFinished();
        }
    }

    @Override
    public void onAppClick(View view) {
        if (callback != null) {
            callback.onAppClick(view);
        }
    }

    @Override
    public void onCreateViewSuccess(ZeusPlayer zeusPlayer) {
    }

    @Override
    public void updateVolumeIcon(final boolean soundOn) {
        if (volumeBtnView != null) {
            // The selected state means muted: for example, soundOn false selects the button.
            volumeBtnView.setSelected(!soundOn);
        }
    }

    @Override
    public void onTemplateClick(View view) {
        if (callback != null) {
            callback.onAdClick(view, null);
        }
    }

    @Override
    public void onVolumeChanged(boolean isMute) {
        setMute(isMute);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundBitmap = bitmap;
    }

    /**
     * Reached from onVideoEnd or onPicEnd, and only for video ads. It notifies the callback, fills
     * the progress bar, then shows the end page.
     */
    private void onVideoFinished() {
        if (callback != null) {
            callback.onVideoEnd();
        }
        if (videoProgressBar != null) {
            videoProgressBar.setProgress(100);
        }
        showEndPage();
    }

    /**
     * The picture-mode counterpart of onVideoEnd, with the same rule that only video ads finish.
     */
    @Override
    public void onPicEnd() {
        if (videoAd) {
            onVideoFinished();
        }
    }

    /**
     * Picture mode has no sound or timeline, so the volume button and progress bar are hidden.
     */
    @Override
    public void onPicMode() {
        if (volumeBtnView != null) {
            volumeBtnView.setVisibility(View.GONE);
        }
        if (videoProgressBar != null) {
            videoProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Example: duration 15000 and position 4600 leave 10400 ms, which becomes "10" on the
     * countdown, and progress is 4600 * 100 / 15000 = 30 after integer division.
     */
    @Override
    public void onVideoProgressUpdate(int currentPosition, int duration) {
        videoPosition = currentPosition;
        videoDuration = duration;

        // Clamped to 0 so that a position past the reported duration never shows a negative
        // countdown.
        long leftPosition = Math.max(duration - currentPosition, 0);
        // 毫秒转秒
        leftPosition = Math.round((double) leftPosition / 1000);
        leftPosition = Math.round((double) leftPosition);
        String leftTime = String.valueOf(leftPosition);
        if (skipCountDownView != null) {
            // Checked again on every tick, because whether skipping is allowed depends on the
            // current position.
            if (isSkipAllowed()) {
                skipCountDownView.showSkipButton();
            } else {
                skipCountDownView.hideSkipButton();
            }
            skipCountDownView.setCountDown(leftTime);
            skipCountDownView.setVisibility(View.VISIBLE);
        }

        if (videoProgressBar != null) {
            int progress = currentPosition * 100 / duration;
            videoProgressBar.setProgress(progress);
        }
    }

    public void setCallback(InterstitialTemplateCallback callback) {
        this.callback = callback;
    }

    /**
     * Non-video ads and missing ad info never allow a skip. Otherwise the ad info decides from the
     * latest millisecond position and duration.
     */
    private boolean isSkipAllowed() {
        if (!videoAd) {
            return false;
        }
        if (adInfo == null) {
            return false;
        }
        return adInfo.isShowSkipButton(videoPosition, videoDuration);
    }

    /**
     * Has no effect until bind() has taken the video view from the template.
     */
    public void setMute(boolean isMute) {
        if (videoView != null) {
            videoView.setMute(isMute);
        }
    }

    /**
     * Does nothing unless this is a video ad with a video view. It releases the player, tells the
     * callback, rebuilds the views for the end page and reports an END_PAGE_VIEW event for this
     * ad.
     */
    private void showEndPage() {
        if (videoView == null || !videoAd) {
            return;
        }
        videoView.release();
        if (callback != null) {
            callback.onEndPageShow();
        }
        resetViews();
        AdEventReporter.report(AdEvent.END_PAGE_VIEW, adInfo);
    }

    /**
     * Runs only after bind() has set templateView. App icons are rebound with flipping off, and
     * the callback gets the download button again. The video view, volume button and countdown are
     * hidden; the close button, score and background are shown. The image and video container is
     * removed from the ad container, and the bottom content's slide animation is cleared so it
     * stays in place.
     */
    private void resetViews() {
        bindAppIcons(appIconFlipper, templateView.getAppIconRoundingRadius(), false, createDefaultClickListener());
        if (callback != null && downloadView != null) {
            callback.bindDownloadView(downloadView);
        }

        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
        if (volumeBtnView != null) {
            volumeBtnView.setVisibility(View.GONE);
        }
        if (skipCountDownView != null) {
            skipCountDownView.setVisibility(View.GONE);
        }
        if (closeBtnView != null) {
            closeBtnView.setVisibility(View.VISIBLE);
        }
        if (scoreView != null) {
            scoreView.setVisibility(View.VISIBLE);
        }
        if (videoBackgroundView != null) {
            videoBackgroundView.setVisibility(View.VISIBLE);
        }
        if (adContainer != null && imageVideoContainer != null) {
            adContainer.removeView(imageVideoContainer);
        }
        if (bottomContentView != null) {
            bottomContentView.clearAnimation();
            bottomContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The skip button acts like close: it releases and hides the player, then reports onCloseClick
     * instead of an ad click.
     */
    private void stopVideoOnClick(View view) {
        if (videoView != null) {
            videoView.release();
            videoView.setVisibility(View.GONE);
        }
        if (callback != null) {
            callback.onCloseClick(view);
        }
    }

    private void slideInView(View view) {
        // Moves from one full view height below its place (Y from 1 to 0, relative to itself) up
        // to its final spot, with no horizontal move.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0
        );
        // 330 ms, easing in and out.
        animation.setDuration(330L);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    private void bindClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Returns a new listener on each call. Every one sends onAdClick with a null promotion,
     * marking a plain ad click.
     */
    private View.OnClickListener createDefaultClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAdClick(v, null);
                }
            }
        };
    }

    /**
     * Needs adInfo to be non-null. It clears the flipper and adds two icon views that use the same
     * local icon, so the flipper always has two children to alternate between. Flipping starts
     * only when startFlipping is true and the ad has no promotion; otherwise it is stopped. The
     * end page calls this with false.
     */
    public void bindAppIcons(ViewFlipper iconFlipper, int roundingRadius,
                             boolean startFlipping, View.OnClickListener listener) {
        if (iconFlipper == null) {
            return;
        }
        iconFlipper.setOnClickListener(listener);
        iconFlipper.removeAllViews();
        for (int i = 0; i < 2; i++) {
            MimoTemplateAppIconView templateAppIconView = MimoTemplateAppIconView.inflate(iconFlipper);
            templateAppIconView.setIcon(adInfo.getIconLocalPath(), roundingRadius);
            iconFlipper.addView(templateAppIconView);
        }
        if (!startFlipping || InterstitialPromotionController.hasPromotion(adInfo)) {
            iconFlipper.stopFlipping();
        } else {
            iconFlipper.setFlipInterval(FLIP_INTERVAL);
            iconFlipper.startFlipping();
        }
    }

    /**
     * Only app download ads show the icon; for other ads the view is hidden and no click listener
     * is set. Glide loads the local icon path with rounded corners of the given radius, using
     * drawables that TagKeys resolves as the placeholder and error images.
     */
    public void loadAppIcon(ImageView imageView, int roundingRadius, View.OnClickListener listener) {
        if (imageView == null) {
            return;
        }
        if (!adInfo.isAppDownloadAd()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setOnClickListener(listener);
        Glide.with(imageView.getContext())
                .load(adInfo.getIconLocalPath())
                .error(TagKeys.getDrawableId(mimo_1011.text.cipher.StringCipher.decode(new byte[]{}, "")))
                .placeholder(TagKeys.getDrawableId(mimo_1011.text.cipher.StringCipher.decode(new byte[]{}, "")))
                .transform(new RoundedCorners(roundingRadius))
                .into(imageView);
    }
}
