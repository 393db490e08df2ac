/*
 * A mutable event record whose app id, xmsf, region and timestamp are set one by one.
 * parseBaseFields fills the name, tag, type, priority and data from one JSON object, and isValid
 * needs both a name and data.
 */
package com.xiaomi.onetrack.core;

import android.text.TextUtils;

import org.json.JSONObject;

public class BaseEvent {
    private String appId;
    private String xmsf;
    private String region;
    private long timestamp;
    private String eventName;
    private String tag;
    private int type;
    private int priority;
    private JSONObject data;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setXmsf(String xmsf) {
        this.xmsf = xmsf;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getAppId() {
        return appId;
    }

    public String getRegion() {
        return region;
    }

    public String getEventName() {
        return eventName;
    }

    public String getTag() {
        return tag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getPriority() {
        return priority;
    }

    public JSONObject getData() {
        return data;
    }

    /** Reads the common fields; the whole object is the event's data. */
    public void parseBaseFields(JSONObject json) {
        // optString turns a missing eventName into an empty string, which isValid then rejects.
        eventName = json.optString("eventName");
        tag = json.optString("tag");
        // A missing or non-numeric type or priority reads as 0.
        type = json.optInt("type");
        priority = json.optInt("priority");
        // The same JSON object is kept, not copied, so later edits to it change this event's data.
        data = json;
    }

    public boolean isValid() {
        // E.g. {"eventName":"click"} is valid after parsing, {"tag":"x"} is not, and an unparsed
        // event never is.
        return !TextUtils.isEmpty(eventName) && data != null;
    }
}
