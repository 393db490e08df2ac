/*
 * Lists the clickable areas of a template, each with a tag and a readable description, and finds
 * an area from its tag.
 */
package com.miui.zeus.mimo.sdk.click;

/**
 * The clickable parts of a template; the tag is both the view tag and the click-config key.
 */
public enum ClickAreaType {
    TYPE_PICTURE("picture", "picture"),
    TYPE_VIDEO("video", "video"),
    TYPE_ICON("icon", "app icon"),
    TYPE_BRAND("brand", "brand"),
    TYPE_SUMMARY("summary", "summary"),
    TYPE_BUTTON("button", "download button"),
    TYPE_ADMARK("adMark", "ad mark"),
    TYPE_OTHER("other", "blank area");

    private final String tag;
    private final String describe;

    ClickAreaType(String tag, String describe) {
        this.tag = tag;
        this.describe = describe;
    }

    public String getTag() {
        return tag;
    }

    public String getDescribe() {
        return describe;
    }

    /**
     * Matching is exact and case-sensitive, e.g. "adMark" gives TYPE_ADMARK but "admark" gives
     * null. A null tag also gives null.
     */
    public static ClickAreaType typeOf(String tag) {
        for (ClickAreaType type : values()) {
            if (type.tag.equals(tag)) {
                return type;
            }
        }
        return null;
    }
}
