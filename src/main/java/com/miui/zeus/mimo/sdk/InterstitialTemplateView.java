/*
 * Builds the interstitial ad layout entirely in code and exposes each part through a getter. The
 * binder fills and wires the views, while this class owns the structure plus the promotion label
 * and its click forwarding. A FrameLayout draws children in the order added, so the backdrop sits
 * under adContainer and the close button, added last, sits over both. Inside adContainer the media
 * area takes the height the bottom content leaves, and the bottom column stacks its parts in
 * creation order.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.miui.zeus.mimo.sdk.ad.interstitial.InterstitialPromotionController;
import com.miui.zeus.mimo.sdk.ad.interstitial.view.InterstitialSkipCountDownView;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;
import com.miui.zeus.mimo.sdk.view.DownloadBtnView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateAppInfoView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateMarkView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateScoreView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateSixElementsView;
import com.miui.zeus.mimo.sdk.view.MimoTemplateVideoTipsView;

/**
 * The interstitial template: every part InterstitialTemplateBinder binds, built in code.
 * A backdrop picture (kept on the end page) under the ad container (media area over the bottom content),
 * and a close button at the top end.
 */
public class InterstitialTemplateView extends FrameLayout {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * All view fields are set once in the constructor; only the promotion listener can change
     * later.
     */
    private final ImageView videoBackgroundView;
    private final LinearLayout adContainer;
    private final FrameLayout imageVideoContainer;
    private final TemplateVideoView videoView;
    private final ImageView volumeBtnView;
    private final InterstitialSkipCountDownView skipCountDownView;
    private final MimoTemplateVideoTipsView videoTipsView;
    private final ProgressBar videoProgressView;
    private final LinearLayout bottomContentView;
    private final ImageView iconImageView;
    private final ViewFlipper appIconView;
    private final TextView brandView;
    private final TextView summaryView;
    private final MimoTemplateAppInfoView appInfoView;
    private final MimoTemplateScoreView scoreView;
    private final MimoTemplateMarkView markView;
    private final TextView promotionView;
    private final DownloadBtnView downloadView;
    private final TextView dspView;
    private final MimoTemplateSixElementsView sixElementsView;
    private final ImageView closeBtnView;
    /**
     * Null until set. It is read at click time, so a listener set after construction still takes
     * effect.
     */
    private InterstitialPromotionController.OnPromotionViewClickListener promotionViewClickListener;

    public InterstitialTemplateView(Context context) {
        super(context);
        // Shared 48dp size for the volume button, both icon views and the close button, converted
        // to pixels once.
        int iconSize = dp(48);

        videoBackgroundView = new ImageView(context);
        videoBackgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so it draws beneath everything else.
        addView(videoBackgroundView, new LayoutParams(MATCH, MATCH));

        adContainer = new LinearLayout(context);
        adContainer.setOrientation(LinearLayout.VERTICAL);
        addView(adContainer, new LayoutParams(MATCH, MATCH));

        // media area: the binder removes it from adContainer at the end page
        imageVideoContainer = new FrameLayout(context);
        // Height 0 with weight 1 gives the media area whatever height remains after
        // bottomContentView measures its wrapped content. The video therefore shrinks as the
        // bottom text grows.
        adContainer.addView(imageVideoContainer, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        videoView = new TemplateVideoView(context);
        // The video is the first child of the media area, so the volume button, countdown, tips
        // and progress bar draw over it.
        imageVideoContainer.addView(videoView, new LayoutParams(MATCH, MATCH));
        StateListDrawable volumeIcon = new StateListDrawable();
        // A state list picks its first matching entry: selected shows the silent icon and anything
        // else the sound-on icon. Calling setSelected on volumeBtnView switches the icon. The
        // empty state set must stay last, or it would match every time.
        volumeIcon.addState(new int[]{android.R.attr.state_selected}, context.getDrawable(android.R.drawable.ic_lock_silent_mode));
        volumeIcon.addState(new int[0], context.getDrawable(android.R.drawable.ic_lock_silent_mode_off));
        volumeBtnView = new ImageView(context);
        volumeBtnView.setImageDrawable(volumeIcon);
        imageVideoContainer.addView(volumeBtnView, new LayoutParams(iconSize, iconSize, Gravity.BOTTOM | Gravity.START));
        skipCountDownView = new InterstitialSkipCountDownView(context);
        imageVideoContainer.addView(skipCountDownView, new LayoutParams(WRAP, WRAP, Gravity.TOP | Gravity.START));
        videoTipsView = new MimoTemplateVideoTipsView(context);
        // Hidden at first, and centred over the video when made visible.
        videoTipsView.setVisibility(GONE);
        imageVideoContainer.addView(videoTipsView, new LayoutParams(MATCH, WRAP, Gravity.CENTER));
        videoProgressView = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100, so progress is set as a percentage.
        videoProgressView.setMax(100);
        // A 3dp strip along the bottom edge of the media area.
        imageVideoContainer.addView(videoProgressView, new LayoutParams(MATCH, dp(3), Gravity.BOTTOM));

        bottomContentView = new LinearLayout(context);
        bottomContentView.setOrientation(LinearLayout.VERTICAL);
        bottomContentView.setBackgroundColor(Color.WHITE);
        int padding = dp(12);
        // 12dp padding on every side.
        bottomContentView.setPadding(padding, padding, padding, padding);
        adContainer.addView(bottomContentView, new LinearLayout.LayoutParams(MATCH, WRAP));
        iconImageView = new ImageView(context);
        bottomContentView.addView(iconImageView, new LinearLayout.LayoutParams(iconSize, iconSize));
        appIconView = new ViewFlipper(context);
        // A ViewFlipper shows one child at a time, so several app icons can share this one 48dp
        // slot.
        bottomContentView.addView(appIconView, new LinearLayout.LayoutParams(iconSize, iconSize));
        // addText appends, so the order of these calls fixes the top-to-bottom order of the bottom
        // column.
        brandView = addText(new TextView(context));
        summaryView = addText(new TextView(context));
        appInfoView = addText(new MimoTemplateAppInfoView(context));
        scoreView = addText(new MimoTemplateScoreView(context));
        markView = addText(new MimoTemplateMarkView(context));
        promotionView = addText(new TextView(context));
        // Hidden until setAdInfo finds a promotion.
        promotionView.setVisibility(GONE);
        promotionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (promotionViewClickListener != null) {
                    // A fresh PromotionClickInfo is made on each click. Clicks made while no
                    // listener is set are dropped.
                    promotionViewClickListener.onPromotionViewClick(v, new PromotionClickInfo());
                }
            }
        });
        downloadView = addText(new DownloadBtnView(context));
        dspView = addText(new TextView(context));
        sixElementsView = new MimoTemplateSixElementsView(context);
        // Added without params, so the vertical LinearLayout's defaults apply: full width and
        // wrapped height. It does not go through addText.
        bottomContentView.addView(sixElementsView);

        closeBtnView = new ImageView(context);
        closeBtnView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Added last, so it draws over the ad container at the top end.
        addView(closeBtnView, new LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.END));
    }

    /**
     * The type parameter returns the view with its own type, so fields such as appInfoView are
     * assigned in one step. Only TextView subclasses fit.
     */
    private <T extends TextView> T addText(T view) {
        bottomContentView.addView(view, new LinearLayout.LayoutParams(MATCH, WRAP));
        return view;
    }

    private int dp(float dp) {
        // Converted on each call through AndroidUtils.dp2px with this view's context.
        return AndroidUtils.dp2px(getContext(), dp);
    }

    public int getAppIconRoundingRadius() {
        // Computed in pixels on each call.
        return dp(8);
    }

    // INVISIBLE rather than GONE: the binder waits for the laid-out container before showing it
    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setOnPromotionViewClickListener(InterstitialPromotionController.OnPromotionViewClickListener listener) {
        promotionViewClickListener = listener;
    }

    public void setAdInfo(BaseAdInfo adInfo) {
        // Only the promotion label depends on the ad here, and hasPromotion decides whether it
        // shows. The other parts are filled through the getters.
        if (InterstitialPromotionController.hasPromotion(adInfo)) {
            promotionView.setText(adInfo.getPromotionText());
            promotionView.setVisibility(VISIBLE);
        } else {
            promotionView.setVisibility(GONE);
        }
    }

    /**
     * Returned as ViewGroup so callers can add or remove children.
     */
    public ViewGroup getImageVideoContainer() {
        return imageVideoContainer;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    public ViewGroup getBottomContentView() {
        return bottomContentView;
    }

    public ImageView getVolumeBtnView() {
        return volumeBtnView;
    }

    public ImageView getCloseBtnView() {
        return closeBtnView;
    }

    public ImageView getVideoBackgroundView() {
        return videoBackgroundView;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public TextView getBrandView() {
        return brandView;
    }

    public TextView getSummaryView() {
        return summaryView;
    }

    public TextView getDspView() {
        return dspView;
    }

    public ProgressBar getVideoProgressView() {
        return videoProgressView;
    }

    public ViewFlipper getAppIconView() {
        return appIconView;
    }

    public TemplateVideoView getVideoView() {
        return videoView;
    }

    public InterstitialSkipCountDownView getSkipCountDownView() {
        return skipCountDownView;
    }

    public MimoTemplateScoreView getScoreView() {
        return scoreView;
    }

    public DownloadBtnView getDownloadView() {
        return downloadView;
    }

    public MimoTemplateAppInfoView getAppInfoView() {
        return appInfoView;
    }

    public MimoTemplateMarkView getMarkView() {
        return markView;
    }

    public MimoTemplateVideoTipsView getVideoTipsView() {
        return videoTipsView;
    }

    public MimoTemplateSixElementsView getSixElementsView() {
        return sixElementsView;
    }
}
