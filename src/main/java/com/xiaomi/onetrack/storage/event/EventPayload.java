/*
 * Builds one batch of events from a JSON string. The constructor stamps the app id, region, xmsf
 * and current time, parses the base fields, then turns the events array of a cached config, and
 * then that of a nested object read from the JSON, into EventItem objects. Each item copies this
 * payload's app id, timestamp, priority and region, so those must be set before parseEvents runs.
 * A later non-empty array replaces the list built from an earlier one, and the array is removed
 * from the nested object once it has been read.
 */
package com.xiaomi.onetrack.storage.event;

import android.text.TextUtils;

import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.cloudconfig.ConfigCache;
import com.xiaomi.onetrack.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mimo_1011.text.cipher.StringCipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一批上传数据的封装
 */
public class EventPayload extends BaseEvent {
    private static final String logTag = StringCipher.decrypt(new byte[]{}, "");

    /**
     * Stays null until some parseEvents call finds a non-empty array, so getEvents can return
     * null.
     */
    private List<EventItem> events = null;

    public EventPayload(String appId, String region, String xmsf, String json) {
        try {
            // 设置基础字段
            setAppId(appId);
            setXmsf(xmsf);
            setRegion(region);
            setTimestamp(System.currentTimeMillis());

            // 先解析基础字段，再解析配置字段
            JSONObject jsonObject = new JSONObject(json);
            // getJSONObject throws if the key is missing or its value is not an object, which
            // jumps to the catch and leaves events null.
            JSONObject configs = jsonObject.getJSONObject(StringCipher.decrypt(new byte[]{}, ""));
            parseBaseFields(jsonObject);
            parseEvents(ConfigCache.getInstance().getConfig(appId, xmsf, StringCipher.decrypt(new byte[]{}, ""), 0));
            // Runs after the cached config, so a non-empty array here replaces the cached list,
            // while an absent or empty one keeps it.
            parseEvents(configs);
            stripEventList(configs);
        } catch (Exception e) {
            Logger.error(StringCipher.decrypt(new byte[]{}, ""), StringCipher.decrypt(new byte[]{}, "") + e.toString());
        }
    }

    private void stripEventList(JSONObject configs) {
        if (configs == null) {
            return;
        }

        if (configs.has(EventKeys.EVENTS)) {
            configs.remove(EventKeys.EVENTS);
        }
    }

    public List<EventItem> getEvents() {
        return events;
    }

    public void parseEvents(JSONObject object) {
        if (object == null) {
            return;
        }

        try {
            JSONArray eventList = object.optJSONArray(EventKeys.EVENTS);
            // An absent or empty array leaves events unchanged, and blank entries inside the array
            // are skipped.
            if (eventList != null && eventList.length() > 0) {
                List<EventItem> eventItemList = new ArrayList<>();
                for (int i = 0; i < eventList.length(); i++) {
                    String jsonStr = eventList.optString(i);
                    if (!TextUtils.isEmpty(jsonStr)) {
                        // 满足条件时在内容后追加随机 UUID
                        if (jsonStr.contains(StringCipher.decrypt(new byte[]{}, ""))
                                && !jsonStr.contains(StringCipher.decrypt(new byte[]{}, ""))) {
                            if (jsonStr.contains(StringCipher.decrypt(new byte[]{}, ""))) {
                                // A new UUID is drawn for each item, so every rewritten string
                                // ends with its own value. The separator placed before it depends
                                // on one further check.
                                jsonStr = jsonStr + StringCipher.decrypt(new byte[]{}, "") + UUID.randomUUID().toString();
                            } else {
                                jsonStr = jsonStr + StringCipher.decrypt(new byte[]{}, "") + UUID.randomUUID().toString();
                            }
                        }

                        EventItem eventItem = new EventItem();

                        eventItem.setAppId(getAppId());
                        eventItem.setTime(getTimestamp());
                        eventItem.setPriority(getPriority());
                        eventItem.setRegion(getRegion());

                        eventItem.setData(jsonStr);
                        eventItemList.add(eventItem);
                    }
                }

                // Assigned only after the whole loop, so a failure midway keeps the previous list.
                events = eventItemList;
            }
        } catch (Throwable e) {
            Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, "") + e.getMessage());
        }
    }
}
