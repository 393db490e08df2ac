/*
 * A mutable record for one stored event row, filled through setters. isValid accepts it only with
 * data present and its level in range.
 */
package com.xiaomi.onetrack.storage.event;

import android.text.TextUtils;

/** One stored event row; level counts its upload attempts. */
public class EventItem {
    /**
     * Levels 0 to 3 pass isValid; 4 or above fails.
     */
    private static final int MAX_LEVEL = 4;

    private int id;
    private int type;
    private int level;
    private int priority;
    private int status;
    private long time;
    private String data;
    private String appId;
    private String region;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    /**
     * No member here sets status, so it reads 0 on items built only through this class.
     */
    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    public String getAppId() {
        return appId;
    }

    public String getRegion() {
        return region;
    }

    public boolean isValid() {
        // E.g. data "{}" at level 3 is valid; the same at level 4 or -1 is not, nor is empty or
        // null data at any level.
        return !TextUtils.isEmpty(data) && level >= 0 && level < MAX_LEVEL;
    }
}
