/*
 * One void method for each user action or playback event of the interstitial template, so the ad
 * code is only notified. The String arguments carry the privacy, permission and introduction
 * values tied to the clicked view. Tips confirm, cancel, action and dismiss are reported
 * separately.
 */
package com.miui.zeus.mimo.sdk;

import android.view.View;

import com.miui.zeus.mimo.sdk.view.DownloadBtnView;

/**
 * What InterstitialTemplateBinder reports to the interstitial ad code.
 */
public interface InterstitialTemplateCallback {
    // promotion is null unless the promotion view was clicked
    void onAdClick(View view, PromotionClickInfo promotion);

    void bindDownloadView(DownloadBtnView downloadView);

    void onAppClick(View view);

    void onCloseClick(View view);

    void onTipsConfirmClick(View view);

    void onTipsCancelClick(View view);

    void onTipsActionClick(View view);

    void onPrivacyClick(View view, String privacy);

    void onPermissionClick(View view, String permission);

    void onIntroductionClick(View view, String introduction);

    void onEndPageShow();

    void onVideoStart();

    void onVideoPause();

    void onVideoResume();

    void onVideoEnd();

    void onTipsDismiss();
}
