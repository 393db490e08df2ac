package com.xiaomi.onetrack.cloudconfig;

import org.json.JSONObject;

/** One event's cloud config: name is the version sent back on the next fetch. */
public class ConfigItem {
    public String name;
    public String eventName;
    public int weight;
    public long expireTime;
    /**
     * Holds the level that ConfigCache.getLevel reads.
     */
    public JSONObject data;
}
