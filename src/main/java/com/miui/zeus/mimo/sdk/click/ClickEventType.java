package com.miui.zeus.mimo.sdk.click;

/**
 * What a click on an area does; named per area in the ad's "clickAreaEvents".
 */
public enum ClickEventType {
    DEFAULT,
    CLICK_DISABLE,
    CLICK_NO_AUTO_DOWNLOAD,
    CLICK_AUTO_DOWNLOAD
}
