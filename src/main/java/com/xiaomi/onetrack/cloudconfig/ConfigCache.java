/*
 * Keeps one process-wide map from event name to its cloud ConfigItem, filled by saveItems. Readers
 * fetch the item, its version name, its level or its data by name, and getConfig gates the data on
 * a minimum level.
 */
package com.xiaomi.onetrack.cloudconfig;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** The cloud config items by event name, kept in memory. */
public class ConfigCache {
    private static final ConfigCache INSTANCE = new ConfigCache();

    private final ConcurrentHashMap<String, ConfigItem> items = new ConcurrentHashMap<>();

    private ConfigCache() {
    }

    public static ConfigCache getInstance() {
        return INSTANCE;
    }

    public ConfigItem getItem(String eventName) {
        // ConcurrentHashMap rejects null keys, so a null name is answered with null instead of an
        // exception.
        return eventName == null ? null : items.get(eventName);
    }

    public String getItemName(String eventName) {
        ConfigItem item = getItem(eventName);
        return item == null ? null : item.name;
    }

    public int getLevel(String eventName) {
        ConfigItem item = getItem(eventName);
        // No item, no data or no level field all give level 0.
        return item == null || item.data == null ? 0 : item.data.optInt(ConfigManager.KEY_LEVEL);
    }

    public void saveItems(ArrayList<ConfigItem> list) {
        for (ConfigItem item : list) {
            // Nameless items are skipped; a repeated name replaces the earlier item, so the last
            // in the list wins.
            if (item.eventName != null) {
                items.put(item.eventName, item);
            }
        }
    }

    /** The event's config data when its level reaches minLevel; appId and xmsf do not split the store. */
    public JSONObject getConfig(String appId, String xmsf, String eventName, int minLevel) {
        ConfigItem item = getItem(eventName);
        // E.g. an item at level 2 gives null for minLevel 3 and its data for minLevel 2.
        return item != null && getLevel(eventName) >= minLevel ? item.data : null;
    }
}
