/*
 * create snapshots the ad's id, package, deeplink, launch data and popup settings into a value
 * object, along with the current activity's class name, the creation time and the given valid
 * duration. Fields are set only in create and exposed through getters, so an instance does not
 * change after it is queued.
 */
package com.miui.zeus.mimo.sdk.activate;

import android.app.Activity;

import com.miui.zeus.mimo.sdk.ActivityTracker;
import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

// What an activation popup needs from its ad, taken when the popup is queued.
public class ActivatePopupInfo {
    /**
     * PopupQueue matches on this id to replace an older entry for the same ad.
     */
    private long id;
    private String packageName;
    private String deepLink;
    /**
     * Taken from the ad's MSA deeplink flag, and paired with launchInfo, which holds the ad's
     * validation info.
     */
    private boolean remoteLaunch;
    private String launchInfo;
    private String tagId;
    private String adConfig;
    /**
     * The raw code, which ActivatePopupStyleType.typeOf maps to POPUP_A when unknown.
     */
    private int styleType;
    private int showMode;
    private long fetchInterval;
    private long nextShowDelay;
    private String activityName;
    /**
     * Wall-clock milliseconds taken in create, not when the ad was loaded.
     */
    private long createTime;
    private long validDuration;

    private ActivatePopupInfo() {
    }

    /**
     * ad must not be null, since every field is read from it.
     */
    public static ActivatePopupInfo create(BaseAdInfo ad, long validDuration) {
        ActivatePopupInfo info = new ActivatePopupInfo();
        info.id = ad.getId();
        info.packageName = ad.getPackageName();
        info.deepLink = ad.getDeeplink();
        info.tagId = ad.getUpId();
        info.adConfig = ad.getAdConfig();
        info.remoteLaunch = ad.isHandleDeeplinkViaMsaEnable();
        info.launchInfo = ad.getValidationInfo();
        info.styleType = ad.getActivatePopupStyle();
        info.showMode = ad.getActivatePopupShowMode();
        info.fetchInterval = ad.getActivatePopupInterval();
        info.nextShowDelay = ad.getActivatePopupNextDelay();
        // Show mode 0 shows the popup only on the page the ad was clicked from.
        Activity top = ActivityTracker.getInstance().getCurrentActivity();
        // With no tracked activity the name is null.
        info.activityName = top != null ? top.getClass().getName() : null;
        info.createTime = System.currentTimeMillis();
        info.validDuration = validDuration;
        return info;
    }

    public long getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public boolean isRemoteLaunch() {
        return remoteLaunch;
    }

    public String getLaunchInfo() {
        return launchInfo;
    }

    public String getTagId() {
        return tagId;
    }

    public String getAdConfig() {
        return adConfig;
    }

    public int getStyleType() {
        return styleType;
    }

    public int getShowMode() {
        return showMode;
    }

    public long getFetchInterval() {
        return fetchInterval;
    }

    public long getNextShowDelay() {
        return nextShowDelay;
    }

    public String getActivityName() {
        return activityName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getValidDuration() {
        return validDuration;
    }
}
