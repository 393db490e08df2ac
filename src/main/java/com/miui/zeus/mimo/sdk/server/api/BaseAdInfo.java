/*
 * Wraps one ad's JSON object and reads each field from it on demand, so every getter reflects the
 * JSON the object was built with. Only videoPlayerType is copied out at construction; after that
 * its setter replaces it. Missing keys give defaults: null for strings through str, 0 or false for
 * numbers and flags, and an empty list for arrays. The nested "activatePopup" and
 * "clickAreaEvents" objects are read through helpers that fall back to an empty object or to
 * ClickEventType.DEFAULT. getAdMarkSpannable combines two string fields into display text.
 */
package com.miui.zeus.mimo.sdk.server.api;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.miui.zeus.mimo.sdk.click.ClickAreaType;
import com.miui.zeus.mimo.sdk.click.ClickEventType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the server sends it. Each getter reads the key named after it
 * ({@code getFoo}/{@code isFoo} -> "foo"); absent strings stay null.
 */
public class BaseAdInfo {
    /**
     * Value of "targetType" that isAppDownloadAd treats as an app-download ad; any other value is
     * not, including an absent key, which reads as 0.
     */
    private static final int TARGET_TYPE_APP_DOWNLOAD = 2;

    /**
     * Never null, because a null argument is replaced by an empty object, so every read below can
     * use json without a check.
     */
    private final JSONObject json;
    /**
     * Seeded from the JSON in the constructor and independent of it afterwards: setVideoPlayerType
     * changes only this field, never the JSON.
     */
    private String videoPlayerType;
    private long downloadStartTime;
    private ClickEventType clickEventType = ClickEventType.DEFAULT;

    public BaseAdInfo(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
        this.videoPlayerType = str("videoPlayerType");
    }

    // optString would turn a JSON null into "null"
    private String str(String key) {
        // isNull is also true for an absent key, so a missing field and an explicit JSON null both
        // return null; any other value comes back as text, so a number 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    private static List<String> list(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array yields an empty list rather than null, and each call builds a new list;
        // each element goes through optString, so a JSON null element becomes the text "null".
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public long getId() {
        // An absent or non-numeric id reads as 0.
        return json.optLong("id");
    }

    public String getUpId() {
        return str("upId");
    }

    public String getAdConfig() {
        return str("adConfig");
    }

    public String getJumpTargetType() {
        return str("jumpTargetType");
    }

    public String getPackageName() {
        return str("packageName");
    }

    public String getFloatCardData() {
        return str("floatCardData");
    }

    public String getLandingPageUrl() {
        return str("landingPageUrl");
    }

    public String getDeeplink() {
        return str("deeplink");
    }

    public String getActionUrl() {
        return str("actionUrl");
    }

    public String getValidationInfo() {
        return str("validationInfo");
    }

    public String getVideoUrl() {
        return str("videoUrl");
    }

    public String getVideoLocalPath() {
        return str("videoLocalPath");
    }

    public String getImgLocalPath() {
        return str("imgLocalPath");
    }

    public String getAssetImageUrl() {
        return str("assetImageUrl");
    }

    public String getTemplateAppName() {
        return str("templateAppName");
    }

    public String getSummary() {
        return str("summary");
    }

    public String getAppName() {
        return str("appName");
    }

    public String getAppDeveloper() {
        return str("appDeveloper");
    }

    public String getAppVersion() {
        return str("appVersion");
    }

    public String getAppPrivacy() {
        return str("appPrivacy");
    }

    public String getAppPermission() {
        return str("appPermission");
    }

    public String getAppIntroduction() {
        return str("appIntroduction");
    }

    public String getAppCommentNum() {
        return str("appCommentNum");
    }

    public String getTotalDownloadNum() {
        return str("totalDownloadNum");
    }

    public String getApkSize() {
        return str("apkSize");
    }

    public String getTemplate() {
        return str("template");
    }

    public String getPromotionText() {
        return str("promotionText");
    }

    // Glide loads either the local copy or the URL
    public String getIconLocalPath() {
        String path = str("iconLocalPath");
        // Falls back to "iconUrl" when no local copy is recorded, so the result is a path, a URL,
        // or null when neither key is set.
        return path != null ? path : str("iconUrl");
    }

    public boolean isButtonDownload() {
        // This flag and the ones below read as false when their key is absent.
        return json.optBoolean("buttonDownload");
    }

    public boolean isHandleDeeplinkViaMsaEnable() {
        return json.optBoolean("handleDeeplinkViaMsaEnable");
    }

    public boolean isShowSdkPopup() {
        return json.optBoolean("showSdkPopup");
    }

    public boolean isFastModeVideo() {
        return json.optBoolean("fastModeVideo");
    }

    public boolean isUseMsaDiskLruCache() {
        return json.optBoolean("useMsaDiskLruCache");
    }

    public boolean isUseAppElements() {
        return json.optBoolean("useAppElements");
    }

    // picture-mode duration, ms
    public long getAdControlDuration() {
        return json.optLong("adControlDuration");
    }

    public float getAppRatingScore() {
        // An absent or non-numeric score reads as 0; the double is narrowed to float.
        return (float) json.optDouble("appRatingScore", 0);
    }

    public List<String> getAppTags() {
        return list(json.optJSONArray("appTags"));
    }

    public String getVideoPlayerType() {
        return videoPlayerType;
    }

    public void setVideoPlayerType(String videoPlayerType) {
        this.videoPlayerType = videoPlayerType;
    }

    public void setDownloadStartTime(long downloadStartTime) {
        this.downloadStartTime = downloadStartTime;
    }

    public void setClickEventType(ClickEventType clickEventType) {
        this.clickEventType = clickEventType;
    }

    public boolean isAppDownloadAd() {
        // optInt also coerces numeric text, so "2" counts the same as 2.
        return json.optInt("targetType") == TARGET_TYPE_APP_DOWNLOAD;
    }

    public boolean isNativeAd() {
        // Both style checks compare the raw "adStyle" text exactly and case-sensitively, so an
        // absent key matches neither.
        return "native".equals(str("adStyle"));
    }

    public boolean isTemplateIconAd() {
        return "templateIcon".equals(str("adStyle"));
    }

    // The "activatePopup" object is kept whole for ActivatePopupInfo.
    public boolean isPopupActivate() {
        // True only when "activatePopup" holds an object; a string or number under that key reads
        // as false.
        return json.optJSONObject("activatePopup") != null;
    }

    private JSONObject popup() {
        JSONObject popup = json.optJSONObject("activatePopup");
        // An empty object stands in when the popup is absent, so the four popup getters below
        // return 0 instead of failing.
        return popup != null ? popup : new JSONObject();
    }

    public int getActivatePopupStyle() {
        return popup().optInt("style");
    }

    public int getActivatePopupShowMode() {
        return popup().optInt("showMode");
    }

    public long getActivatePopupInterval() {
        return popup().optLong("interval");
    }

    public long getActivatePopupNextDelay() {
        return popup().optLong("nextDelay");
    }

    // "clickAreaEvents": area tag -> ClickEventType name; unknown names are skipped
    public ClickEventType typeOf(ClickAreaType area) {
        JSONObject events = json.optJSONObject("clickAreaEvents");
        // The area's tag is looked up in the map and the stored text is converted with valueOf,
        // which needs the exact enum constant name; a null area, a missing map, or an absent or
        // null entry goes straight to DEFAULT.
        if (area != null && events != null && !events.isNull(area.getTag())) {
            try {
                return ClickEventType.valueOf(events.optString(area.getTag()));
            } catch (IllegalArgumentException e) {
                // unknown name: fall back
            }
        }
        return ClickEventType.DEFAULT;
    }

    public boolean isToolTipBoxArea(String tag) {
        // Matches the tag exactly against a list rebuilt on each call; a missing array means no
        // area is a tooltip area.
        return list(json.optJSONArray("toolTipBoxAreas")).contains(tag);
    }

    // "skipDelay" in ms; -1 (absent) means the ad cannot be skipped
    public boolean isShowSkipButton(long position, long duration) {
        long skipDelay = json.optLong("skipDelay", -1);
        // The button appears once position reaches the smaller of skipDelay and duration, so a
        // delay longer than the video is capped at its end: with skipDelay 5000, duration 3000 and
        // position 3000 the result is true. A duration of 0 or less always gives false.
        return skipDelay >= 0 && duration > 0 && position >= Math.min(skipDelay, duration);
    }

    public Spannable getAdMarkSpannable() {
        String dspName = str("dspName");
        String adMark = str("adMark");
        // Joins the dspName and adMark values with one space and drops whichever is empty: "X" and
        // "Ad" give "X Ad", only "Ad" gives "Ad", and neither gives an empty span.
        String text = TextUtils.isEmpty(dspName) ? "" : dspName;
        if (!TextUtils.isEmpty(adMark)) {
            text = text.isEmpty() ? adMark : text + " " + adMark;
        }
        return new SpannableString(text);
    }
}
