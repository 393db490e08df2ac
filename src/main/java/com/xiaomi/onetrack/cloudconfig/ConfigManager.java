/*
 * Fetches per-event configuration from a remote endpoint and writes the results into ConfigCache.
 * Every request goes through fetchRemote, which a static flag limits to one at a time: it posts
 * device and app parameters plus a JSON list of event names with their cached names, then
 * handleResponse, on a zero status, starts a 30-minute cooldown for those events and applyItems
 * saves each returned item with an expiry one to two days ahead. The static maps are shared across
 * all callers: expireMap holds cooldown deadlines, and pendingMap marks events whose next fetch
 * must ignore the cached name and level. The account id in lastAccountId is seeded by the
 * constructor and refreshed on every fetch, and ConfigHandler, on the main looper, hands
 * account-change messages to AccountChangeTask on TaskExecutor.
 */
package com.xiaomi.onetrack.cloudconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.crypto.HashUtil;
import com.xiaomi.onetrack.net.NetworkChecker;
import com.xiaomi.onetrack.net.TrackFilter;
import com.xiaomi.onetrack.util.DeviceUtil;
import com.xiaomi.onetrack.util.IdUtil;
import com.xiaomi.onetrack.util.Logger;
import com.xiaomi.onetrack.util.SystemUtil;
import com.xiaomi.onetrack.util.TaskExecutor;
import com.xiaomi.onetrack.util.TimeRecorder;
import com.xiaomi.onetrack.util.UrlProvider;
import com.xiaomi.onetrack.util.oaid.OaidClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import mimo_1011.text.cipher.StringCipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    private static final String LOG_TAG = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_APP_ID = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_ITEM_ID = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_CHILDREN = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_DEVICE_ID = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_WEIGHT = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_EXTRA = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_VERSION = StringCipher.decode(new byte[]{}, "");
    private static final String KEY_NAME = StringCipher.decode(new byte[]{}, "");
    private static final String KEY_EVENT_NAME = StringCipher.decode(new byte[]{}, "");
    private static final String KEY_LIST = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_LEVEL = StringCipher.decode(new byte[]{}, "");
    private static final String KEY_ACTION = StringCipher.decode(new byte[]{}, "");
    private static final String KEY_STATE = StringCipher.decode(new byte[]{}, "");
    private static final String VALUE_REMOVED = StringCipher.decode(new byte[]{}, "");
    private static final String VALUE_CHANNEL = StringCipher.decode(new byte[]{}, "");
    /**
     * Used both as the cooldown length in setCooldown and as the largest remaining cooldown
     * isFetchDue accepts as genuine.
     */
    private static final long CACHE_WINDOW_MS = 1800000L;  // 30 minutes
    /**
     * No expiry written by applyItems reaches this, since it adds at most 86,399,999 ms on top of
     * one day.
     */
    private static final long MAX_EXPIRE_MS = 172800000L;  // 48 hours
    private static final int STATUS_OK = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_PARTIAL = 2;
    private static final int DEFAULT_WEIGHT = 100;
    private static final int MSG_ACCOUNT_CHANGED = 0;
    /**
     * Taken by compareAndSet in fetchRemote and released in its finally block; a call that finds
     * it taken does nothing.
     */
    private static AtomicBoolean fetching = new AtomicBoolean(false);
    /**
     * Event name to the wall-clock time in ms at which its cooldown ends, written by setCooldown
     * and read by isFetchDue.
     */
    private static ConcurrentHashMap<String, Long> expireMap = new ConcurrentHashMap<>();
    /**
     * Created at class load on the main looper, so handleMessage always runs on the main thread.
     */
    private static ConfigHandler mHandler = new ConfigHandler(Looper.getMainLooper());
    private static ConcurrentHashMap<String, Boolean> enabledMap = new ConcurrentHashMap<>();
    /**
     * Event name to true when its next request must send an empty name and bypass the level check
     * in applyItem. onAccountChanged only flips keys already present, and keys are added by
     * markFetched and applyItems.
     */
    private static ConcurrentHashMap<String, Boolean> pendingMap = new ConcurrentHashMap<>();
    /**
     * Replaced whenever the constructor or fetchRemote reads a non-empty account id;
     * onAccountChanged compares new ids against it.
     */
    private static String lastAccountId = "";

    /**
     * Skips shouldRefresh and the cooldown and calls fetchRemote on the caller's thread, so the
     * call blocks for the whole network round trip.
     */
    public static void refreshList(List list) {
        fetchRemote(list);
    }

    public static ConcurrentHashMap getEnabledMap() {
        return enabledMap;
    }

    public static ConfigHandler getHandler() {
        return mHandler;
    }

    /**
     * The private constructor leaves mHandler as the only instance.
     */
    public static class ConfigHandler extends Handler {
        private ConfigHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, "") + msg.what);
            // Only this message code is acted on; any other code is just logged.
            if (msg.what == MSG_ACCOUNT_CHANGED) {
                if (msg.obj != null) {
                    try {
                        String accountId = (String) msg.obj;
                        Logger.debug(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, "") + accountId);
                        // The account work leaves the main thread; a non-String obj throws
                        // ClassCastException here, which the catch logs.
                        TaskExecutor.execute(new AccountChangeTask(this, accountId));
                    } catch (Exception e) {
                        Logger.error(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, "") + e.getMessage());
                    }
                } else {
                    Logger.debug(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
                }
            }
        }
    }

    /**
     * Every listed event gets the same deadline, now plus CACHE_WINDOW_MS; a null or empty list
     * changes nothing.
     */
    private static void setCooldown(List<String> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            expireMap.put(list.get(i), System.currentTimeMillis() + CACHE_WINDOW_MS);
        }
    }

    /**
     * Reports only whether the event's cooldown has lapsed; unlike shouldRefresh it does not check
     * the network.
     */
    public static boolean canFetch(String eventName) {
        return isFetchDue(eventName);
    }

    /**
     * An event missing from the map counts as not pending.
     */
    private static boolean isPending(String eventName) {
        return pendingMap != null && pendingMap.containsKey(eventName) && pendingMap.get(eventName);
    }

    /**
     * Returns false when offline. Otherwise true when nothing is cached, the cached expiry has
     * passed, the expiry lies more than 48 hours ahead (which applyItems never writes, e.g. after
     * the clock is set back) or the event is pending. Example: cached expiry one hour ahead and
     * not pending gives false.
     */
    private boolean shouldRefresh(String eventName) {
        if (!NetworkChecker.isAvailable()) {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
            return false;
        }
        ConfigItem item = ConfigCache.getInstance().getItem(eventName);
        if (item == null) {
            return true;
        }
        long expireTime = item.expireTime;
        return expireTime < System.currentTimeMillis()
                || expireTime - System.currentTimeMillis() > MAX_EXPIRE_MS
                || isPending(eventName);
    }

    /**
     * Due when no cooldown is recorded, it has passed, or more than the window remains. Example:
     * setCooldown at t=0 stores 1,800,000; at t=1,000,000 the 800,000 left means not due, at
     * t=1,900,000 the negative rest means due, and a clock set back to t=-100,000 leaves
     * 1,900,000, also due.
     */
    private static boolean isFetchDue(String eventName) {
        Long expiry = expireMap.get(eventName);
        return expiry == null
                || expiry - System.currentTimeMillis() < 0
                || expiry - System.currentTimeMillis() > CACHE_WINDOW_MS;
    }

    /**
     * Prefers the id stored through TimeRecorder; only when that is empty is SystemUtil asked, and
     * a value found there is stored too. If both are empty lastAccountId stays empty.
     */
    private ConfigManager() {
        String acct = TimeRecorder.getAccountId();
        if (!TextUtils.isEmpty(acct)) {
            lastAccountId = acct;
        } else {
            acct = SystemUtil.getAccountId();
            if (!TextUtils.isEmpty(acct)) {
                lastAccountId = acct;
                TimeRecorder.saveAccountId(lastAccountId);
            }
        }
    }

    /**
     * ConfigManager is built when Holder is first initialized, which the JVM does once.
     */
    public static ConfigManager getInstance() {
        return Holder.getInstance();
    }

    /**
     * The fetch runs on TaskExecutor inside FetchTask, which receives this instance and the event
     * name.
     */
    public void fetchAsync(String eventName) {
        TaskExecutor.execute(new FetchTask(this, eventName));
    }

    /**
     * Checks only the cached item and pending flag, not the cooldown in expireMap, and fetches on
     * the calling thread.
     */
    public void refreshIfDue(String eventName) {
        if (shouldRefresh(eventName)) {
            List<String> eventNameList = new ArrayList<>();
            eventNameList.add(eventName);
            fetchRemote(eventNameList);
        } else {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        }
    }

    /**
     * The restriction check comes before compareAndSet, so a restricted call never holds the flag.
     * A call that loses the race returns without queueing its events, so they are fetched only
     * when asked for again.
     */
    private static void fetchRemote(List<String> eventNameList) {
        Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + eventNameList.toString());
        if (SystemUtil.isRestricted(LOG_TAG)) {
            return;
        } else if (!fetching.compareAndSet(false, true)) {
            return;
        }
        try {
            Map<String, String> params = new HashMap<>();
            // The id is read fresh for each request and sent even when empty; only a non-empty
            // value overwrites the stored one.
            String accountIdToSave = SystemUtil.getAccountId();
            if (!TextUtils.isEmpty(accountIdToSave)) {
                lastAccountId = accountIdToSave;
                TimeRecorder.saveAccountId(lastAccountId);
            }
            Context context = AppContext.getContext();
            String deviceId = OaidClient.getInstance().getOaid(context);
            // The device id is replaced by its hash whenever IdUtil reports it needs one.
            if (IdUtil.needsHash(deviceId)) {
                deviceId = HashUtil.hash(deviceId);
            }
            params.put(StringCipher.decode(new byte[]{}, ""), deviceId);
            params.put(StringCipher.decode(new byte[]{}, ""), SystemUtil.getVersion());
            params.put(StringCipher.decode(new byte[]{}, ""), SystemUtil.getRelease());
            params.put(StringCipher.decode(new byte[]{}, ""), SystemUtil.isInternational() ? StringCipher.decode(new byte[]{}, "") : StringCipher.decode(new byte[]{}, ""));
            params.put(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            params.put(StringCipher.decode(new byte[]{}, ""), AppContext.getAppId());
            params.put(StringCipher.decode(new byte[]{}, ""), SystemUtil.getRegion());
            params.put(StringCipher.decode(new byte[]{}, ""), DeviceUtil.getDeviceInfo());
            params.put(StringCipher.decode(new byte[]{}, ""), accountIdToSave);
            // One JSON entry per requested event; the request has no other per-event field.
            params.put(StringCipher.decode(new byte[]{}, ""), buildRequestJson(eventNameList));
            params.put(StringCipher.decode(new byte[]{}, ""), AppContext.getAppVersion());
            params.put(StringCipher.decode(new byte[]{}, ""), VALUE_CHANNEL);
            params.put(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, ""));
            String url = UrlProvider.getInstance().getConfigUrl();
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + url);
            // Any exception while building or posting skips handleResponse and is only logged,
            // leaving the cooldown and cache unchanged.
            String response = TrackFilter.post(url, params, true);
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + response);
            handleResponse(response, eventNameList);
        } catch (Exception e) {
            Logger.error(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
        } finally {
            // In finally so a failed request still releases the flag; otherwise one exception
            // would block every later fetch.
            fetching.set(false);
        }
    }

    /**
     * Clears the pending flag and adds the key if absent, which also lets onAccountChanged flag
     * this event later.
     */
    public void markFetched(String eventName) {
        pendingMap.put(eventName, false);
    }

    /**
     * A null or empty response returns without touching any state. Only a status equal to
     * STATUS_OK is applied; other statuses start no cooldown and save nothing. Exceptions are
     * logged at debug level.
     */
    public static void handleResponse(String response, List<String> pendingEvents) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject responseObj = new JSONObject(response);
            int code = responseObj.optInt(StringCipher.decode(new byte[]{}, ""));
            if (code == STATUS_OK) {
                // The cooldown starts before the body is parsed, so a malformed body still keeps
                // these events from being refetched for the window.
                setCooldown(pendingEvents);
                JSONObject body = responseObj.optJSONObject(StringCipher.decode(new byte[]{}, ""));
                JSONArray list = body.optJSONArray(KEY_LIST);
                applyItems(list, pendingEvents);
            }
        } catch (Exception e) {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.toString());
        }
    }

    // A different account marks every known event for a forced refresh
    public void onAccountChanged(String newAccountId) {
        // Needs both ids non-empty and different; a first known id or an unchanged one leaves
        // every flag as it is.
        if ((!TextUtils.isEmpty(lastAccountId)) && (!TextUtils.isEmpty(newAccountId))) {
            if (!TextUtils.equals(lastAccountId, newAccountId)) {
                Iterator<Map.Entry<String, Boolean>> it = pendingMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Boolean> entry = it.next();
                    entry.setValue(true);
                }
            }
        }
    }

    /**
     * Each event becomes an object with its event name and a name; pending events send an empty
     * name instead of the cached one from ConfigCache. An exception mid-loop stops it, and the
     * entries built so far are still returned.
     */
    private static String buildRequestJson(List<String> eventNameList) {
        JSONArray requestList = new JSONArray();
        try {
            for (int i = 0; i < eventNameList.size(); i++) {
                JSONObject itemReq = new JSONObject();
                String eventName = eventNameList.get(i);
                itemReq.put(KEY_EVENT_NAME, eventName);
                if (isPending(eventName)) {
                    itemReq.put(KEY_NAME, "");
                } else {
                    String version = ConfigCache.getInstance().getItemName(eventName);
                    itemReq.put(KEY_NAME, version);
                }
                requestList.put(itemReq);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requestList.toString();
    }

    /**
     * One expiry is shared by the whole batch, in the range [now+24h, now+48h). With a non-empty
     * list each entry is applied, requested events missing from it get expiry-only records, then
     * all requested events lose their pending flag. A null or empty list gives every requested
     * event an expiry-only record and leaves pending flags alone.
     */
    private static void applyItems(JSONArray items, List<String> fetchedEvents) throws JSONException {
        Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        // Expires between one and two days from now
        long expireTime = System.currentTimeMillis() + 86400000L + new Random().nextInt(86400000);
        if (items != null && items.length() > 0) {
            List<String> returnedEvents = new ArrayList<>();

            for (int i = 0; i < items.length(); i++) {
                JSONObject data = items.optJSONObject(i);
                // Null entries and entries without an event name are skipped and not counted as
                // returned, so expireRemoved treats them as missing.
                String eventName = (data == null) ? "" : data.optString(KEY_EVENT_NAME);
                Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + eventName);
                if (!TextUtils.isEmpty(eventName)) {
                    returnedEvents.add(eventName);
                    applyItem(eventName, data, expireTime);
                }
            }
            expireRemoved(fetchedEvents, expireTime, returnedEvents);
            for (String eventName : fetchedEvents) {
                pendingMap.put(eventName, false);
            }
        } else {
            storeExpiry(fetchedEvents, expireTime);
        }
    }

    /**
     * A positive local level above the server's, for an event that is not pending, saves only the
     * event name and expiry in place of the server payload. Otherwise the action chooses: 0, 1 or
     * pending replaces the item, 2 merges its children, and any other value saves nothing.
     * Example: local 3, server 2 leads to storeRemoval unless pending, when it reaches the action
     * check.
     */
    private static void applyItem(String eventName, JSONObject data, long expireTime) throws JSONException {
        int serverLevel = data == null ? 0 : data.optInt(KEY_LEVEL);
        int localLevel = ConfigCache.getInstance().getLevel(eventName);
        Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + localLevel + StringCipher.decode(new byte[]{}, "") + serverLevel);
        if (localLevel > 0 && serverLevel < localLevel && !isPending(eventName)) {
            storeRemoval(data, expireTime);
            return;
        }
        // -1 appears only when data is null, and falls to the branch that saves nothing unless the
        // event is pending.
        int type = (data != null) ? data.optInt(KEY_ACTION) : -1;
        Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + type);
        if (type == 0 || type == TYPE_NORMAL || isPending(eventName)) {
            storeItemWithRate(data, expireTime, serverLevel);
        } else if (type == TYPE_PARTIAL) {
            storeItem(data, expireTime);
        } else {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        }
    }

    /**
     * Saves only when the response carries a children key; otherwise nothing is written and the
     * cached item stays. The stored data is the merged object from mergeChildren.
     */
    private static void storeItem(JSONObject data, long expireTime) {
        ArrayList<ConfigItem> items = new ArrayList<>();
        if (data != null && data.has(KEY_CHILDREN)) {
            ConfigItem item = new ConfigItem();
            item.name = data.optString(KEY_NAME);
            item.eventName = data.optString(KEY_EVENT_NAME);
            item.weight = readWeight(data);
            item.expireTime = expireTime;
            item.data = mergeChildren(item.eventName, data);
            items.add(item);
        } else {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        }
        if (!items.isEmpty()) {
            ConfigCache.getInstance().saveItems(items);
        } else {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        }
    }

    /**
     * The saved item has only event name and expiry, with no name, weight or data.
     */
    private static void storeRemoval(JSONObject data, long expireTime) {
        ArrayList<ConfigItem> items = new ArrayList<>();
        if (data != null) {
            ConfigItem item = new ConfigItem();
            item.eventName = data.optString(KEY_EVENT_NAME);
            item.expireTime = expireTime;
            items.add(item);
        }
        if (!items.isEmpty()) {
            ConfigCache.getInstance().saveItems(items);
        } else {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        }
    }

    /**
     * A missing weight or one outside 0 to 100 becomes 100. Example: 150 gives 100, -5 gives 100,
     * 40 stays 40.
     */
    private static int readWeight(JSONObject data) {
        int weight = DEFAULT_WEIGHT;
        try {
            weight = data.optInt(KEY_WEIGHT, DEFAULT_WEIGHT);
            if (weight < 0 || weight > DEFAULT_WEIGHT) {
                weight = DEFAULT_WEIGHT;
            }
        } catch (Exception e) {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
        }
        return weight;
    }

    /**
     * The stored data is the response object itself, possibly extended with the cached children,
     * so later changes to it reach the stored item.
     */
    private static void storeItemWithRate(JSONObject data, long expireTime, int level) throws JSONException {
        ArrayList<ConfigItem> items = new ArrayList<>();
        if (data != null) {
            ConfigItem item = new ConfigItem();
            item.name = data.optString(KEY_NAME);
            item.eventName = data.optString(KEY_EVENT_NAME);
            item.weight = readWeight(data);
            item.expireTime = expireTime;

            // Keep the stored children when the response carries none
            if (!data.has(KEY_CHILDREN)) {
                ConfigItem itemToUpdate = ConfigCache.getInstance().getItem(item.eventName);
                if (itemToUpdate != null && itemToUpdate.data != null && itemToUpdate.data.optJSONArray(KEY_CHILDREN) != null) {
                    JSONArray oldChildren = itemToUpdate.data.optJSONArray(KEY_CHILDREN);
                    data.put(KEY_CHILDREN, oldChildren);
                }
            }

            item.data = data;
            items.add(item);
        }
        if (!items.isEmpty()) {
            ConfigCache.getInstance().saveItems(items);
        } else {
            Logger.debug(LOG_TAG, StringCipher.decode(new byte[]{}, ""));
        }
    }

    /**
     * Writes the merged children back into data in place and returns that object; on exception it
     * logs and returns null, which becomes the item's data.
     */
    private static JSONObject mergeChildren(String eventName, JSONObject data) {
        try {
            ConfigItem existingItem = ConfigCache.getInstance().getItem(eventName);
            JSONArray oldChildren = null;
            if (existingItem != null && existingItem.data != null) {
                oldChildren = existingItem.data.optJSONArray(KEY_CHILDREN);
            }
            JSONArray newChildren = data.optJSONArray(KEY_CHILDREN);

            data.put(KEY_CHILDREN, mergeArrays(oldChildren, newChildren));
            return data;
        } catch (Exception e) {
            Logger.error(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.toString());
            return null;
        }
    }

    // Replaces children with the same id and drops the ones marked as removed
    private static JSONArray mergeArrays(JSONArray oldChildren, JSONArray newChildren) {
        // Works on the cached array in place. A replaced child moves to the end. Example: old [A,
        // B], new [B' marked removed, C] removes B, skips B', appends C, giving [A, C]. Only the
        // first old child with a matching id is removed, and with both arrays null the result is
        // null.
        try {
            for (int i = 0; newChildren != null && i < newChildren.length(); i++) {
                JSONObject newChild = newChildren.optJSONObject(i);
                String itemId = newChild.optString(KEY_ITEM_ID);
                for (int j = 0; oldChildren != null && j < oldChildren.length(); j++) {
                    JSONObject oldChild = oldChildren.optJSONObject(j);
                    String oldItemId = oldChild.optString(KEY_ITEM_ID);
                    if (TextUtils.equals(itemId, oldItemId)) {
                        oldChildren.remove(j);
                        break;
                    }
                }
                // True when the state key is absent or its value differs from VALUE_REMOVED; only
                // such children are kept.
                if (!newChild.has(KEY_STATE) || (newChild.has(KEY_STATE) && !TextUtils.equals(newChild.optString(KEY_STATE), VALUE_REMOVED))) {
                    if (oldChildren == null) {
                        oldChildren = new JSONArray();
                    }
                    oldChildren.put(newChild);
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.toString());
        }
        return oldChildren;
    }

    /**
     * Only events that were requested but not returned get expiry-only records; equal list sizes
     * skip the check entirely, as if every requested event came back.
     */
    private static void expireRemoved(List<String> fetchedEvents, long expireTime, List<String> returnedEvents) {
        try {
            if (fetchedEvents.size() != returnedEvents.size()) {
                List<String> missingEvents = new ArrayList<>(fetchedEvents);
                // removeAll drops every occurrence, so duplicates in the request list vanish
                // together.
                missingEvents.removeAll(returnedEvents);
                storeExpiry(missingEvents, expireTime);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.toString());
        }
    }

    /**
     * Each record carries only the event name, weight 100 and the shared expiry, all saved in one
     * saveItems call, made even for an empty list.
     */
    private static void storeExpiry(List<String> fetchedEvents, long expireTime) {
        try {
            ArrayList<ConfigItem> items = new ArrayList<>();
            for (int i = 0; i < fetchedEvents.size(); i++) {
                ConfigItem item = new ConfigItem();
                item.eventName = fetchedEvents.get(i);
                item.weight = DEFAULT_WEIGHT;
                item.expireTime = expireTime;
                items.add(item);
            }
            ConfigCache.getInstance().saveItems(items);
        } catch (Exception e) {
            Logger.error(LOG_TAG, StringCipher.decode(new byte[]{}, "") + e.toString());
        }
    }

    /**
     * ProcessTask receives this instance and the JSON object and runs on TaskExecutor, so this
     * returns at once.
     */
    public void processResponse(JSONObject responseObj) {
        TaskExecutor.execute(new ProcessTask(this, responseObj));
    }

    /**
     * Initialization-on-demand holder: INSTANCE is built during this class's initialization, which
     * the JVM runs once, on first access.
     */
    public static class Holder {
        private final static ConfigManager INSTANCE = new ConfigManager();

        private Holder() {
        }

        public static ConfigManager getInstance() {
            return INSTANCE;
        }
    }
}
