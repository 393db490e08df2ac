/*
 * Carries one download request across a Binder boundary: a ParcelableBinder that pairs a remote
 * IDownloadListener with a request id, a priority, Wi-Fi and auto-resume settings, a
 * ConnectionFlags object and a DownloadInfo describing the file and its progress. writeToParcel
 * and the Parcel constructor must stay in step, writing and reading the same six values in the
 * same order after the superclass data. The two nested objects travel as JSON strings produced by
 * their toJson and parsed by their fromJson. A request read with an empty id gets a generated one,
 * and a missing or unparsable DownloadInfo is replaced by an empty one. toReport copies the
 * current state into a DownloadReport.
 */
package com.miui.zeus.mimo.sdk;

import static mimo_1011.text.cipher.StringCipher.decrypt;

import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.miui.systemAdSolution.landingPageV2.listener.IDownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequest extends ParcelableBinder<IDownloadListener> {
    private static final String TAG = decrypt(new byte[]{}, "");
    public static final int STATE_NONE = 0x0;
    public static final int STATE_STARTED = 0x1;
    public static final int STATE_PAUSED = 0x2;
    public static final int STATE_CANCELED = 0x3;
    public static final int STATE_FINISHED = 0x3;
    public static final int STATE_WAITING = 0x1;
    public static final int STATE_FAILED = -1;

    public static final int STATE_ENABLED = 0x1;
    public static final int STATE_DISABLED = 0x0;

    private boolean wifiOnly;
    private boolean autoResume;

    private String requestId;
    private int priority;
    private ConnectionFlags flags;
    private DownloadInfo downloadInfo;

    /**
     * Builds a fallback id from a constant prefix plus the hash of the current time in
     * milliseconds as a decimal string; the hash is an int and may be negative, and two calls
     * within the same millisecond produce the same id. The id is logged as a warning before it is
     * returned.
     */
    private static String generateRequestId() {
        String requestId = decrypt(new byte[]{}, "") + String.valueOf(System.currentTimeMillis()).hashCode();
        Log.w(TAG, decrypt(new byte[]{}, "") + requestId + decrypt(new byte[]{}, ""));
        return requestId;
    }

    @Override
    public int defaultKind() {
        return ParcelableBinders.KIND_DOWNLOAD_REQUEST;
    }

    @Override
    public IDownloadListener asInterface(IBinder object) {
        return IDownloadListener.Stub.asInterface(object);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null flags or info only produce an error log, not an exception. Flags are stored as given,
     * so they may stay null, while a null info is replaced by an empty DownloadInfo so the
     * progress and total passed here always have a place to go.
     */
    public DownloadRequest(ConfigRecord record, IDownloadListener stub, boolean callbackInRequestThread,
                           String requestId,
                           int priority,
                           boolean autoResume,
                           boolean wifiOnly,
                           ConnectionFlags flags,
                           DownloadInfo info, int progress, int total) {
        super(record, stub, callbackInRequestThread);
        if (flags == null || info == null) {
            Log.e(decrypt(new byte[]{}, ""), decrypt(new byte[]{}, ""));
        }
        this.requestId = requestId;
        this.priority = priority;
        this.autoResume = autoResume;
        this.wifiOnly = wifiOnly;
        this.flags = flags;
        this.downloadInfo = info;
        if (this.downloadInfo == null) {
            downloadInfo = new DownloadInfo();
        }
        // These overwrite any progress and total already held by a supplied DownloadInfo, and
        // because the object is shared by reference, the caller's instance sees the change too.
        this.downloadInfo.progress = progress;
        this.downloadInfo.total = total;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Snapshots the request into a new DownloadReport. Progress and total come from the
     * DownloadInfo and wifiOnly from this request's own field, but autoResume comes from the
     * ConnectionFlags rather than the request's autoResume field, so the two can differ if they
     * were built with different values.
     */
    public DownloadReport toReport() {
        DownloadReport report = new DownloadReport();
        report.info = getInfo();
        report.progress = getProgress();
        report.total = getTotal();
        report.wifiOnly = isWifiOnly();
        report.autoResume = getFlags().isAutoResume();
        return report;
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Progress and total live on the DownloadInfo, so these reads rely on downloadInfo being set,
     * which both constructors try to ensure.
     */
    public int getProgress() {
        return downloadInfo.progress;
    }

    public int getTotal() {
        return downloadInfo.total;
    }

    public ConnectionFlags getFlags() {
        return flags;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    /**
     * Superclass data goes first, then requestId, priority, autoResume, wifiOnly, the flags JSON
     * and the info JSON; the Parcel constructor reads exactly this sequence, so any field added or
     * reordered here must be matched there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(requestId);
        dest.writeInt(priority);
        dest.writeInt(boolToInt(autoResume));
        dest.writeInt(boolToInt(wifiOnly));
        // Flags and info are sent as JSON text rather than as parcelables, using the keys defined
        // in the nested classes.
        dest.writeString(this.flags.toJson());
        dest.writeString(downloadInfo.toJson());
    }

    /**
     * Updates the shared DownloadInfo in place; the new value is what the next writeToParcel or
     * toReport sends.
     */
    public void setProgress(int progress) {
        downloadInfo.progress = progress;
    }

    /**
     * Holds the Wi-Fi-only and auto-resume switches and converts them to and from a two-key JSON
     * object for the parcel.
     */
    public static class ConnectionFlags {

        private static final String KEY_WIFI_ONLY = decrypt(new byte[]{}, "");
        private static final String KEY_AUTO_RESUME = decrypt(new byte[]{}, "");
        private boolean wifiOnly;
        private boolean autoResume;

        public ConnectionFlags(boolean wifiOnly, boolean autoResume) {
            this.wifiOnly = wifiOnly;
            this.autoResume = autoResume;
        }

        public boolean isAutoResume() {
            return autoResume;
        }

        /**
         * On a JSONException the trace is printed and the partly filled object is still returned
         * as text.
         */
        public String toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.put(KEY_WIFI_ONLY, wifiOnly);
                json.put(KEY_AUTO_RESUME, autoResume);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Missing keys read as false through optBoolean, so an empty object gives flags of false
         * and false. Text that is not a JSON object throws inside the try, is logged, and yields
         * null, which the Parcel constructor stores as is.
         */
        public static ConnectionFlags fromJson(String json) {
            try {
                final JSONObject rec = new JSONObject(json);
                final boolean wifiOnly = rec.optBoolean(KEY_WIFI_ONLY);
                final boolean autoResume = rec.optBoolean(KEY_AUTO_RESUME);
                return new ConnectionFlags(wifiOnly, autoResume);
            } catch (Exception e) {
                Log.e(decrypt(new byte[]{}, ""), decrypt(new byte[]{}, ""), e);
            }
            return null;
        }
    }

    /**
     * Describes the file being downloaded plus the progress and total counters, which are public
     * so DownloadRequest can update them directly.
     */
    public static class DownloadInfo {
        private static final String KEY_ID = decrypt(new byte[]{}, "");
        private static final String KEY_NAME = decrypt(new byte[]{}, "");
        private static final String KEY_URL = decrypt(new byte[]{}, "");
        private static final String KEY_PATH = decrypt(new byte[]{}, "");
        private static final String KEY_SIZE = decrypt(new byte[]{}, "");
        private static final String KEY_MD5 = decrypt(new byte[]{}, "");

        /**
         * KEY_STATE and KEY_ERROR are the keys that hold progress and total in the JSON; toJson
         * and fromJson must keep using the same pair.
         */
        private static final String KEY_STATE = decrypt(new byte[]{}, "");
        private static final String KEY_ERROR = decrypt(new byte[]{}, "");

        private String id;
        private String name;
        private String url;
        private String path;
        private long size;
        private String md5;
        /**
         * Both counters default to 0, which is what an empty DownloadInfo reports.
         */
        public int progress = 0;
        public int total = 0;

        public DownloadInfo(String id, String name, String url, String path, long size, String md5) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.path = path;
            this.size = size;
            this.md5 = md5;
        }

        public DownloadInfo() {
        }

        public DownloadInfo(String id, String name, String url, String path, long size, String md5, int progress, int total) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.path = path;
            this.size = size;
            this.md5 = md5;
            this.progress = progress;
            this.total = total;
        }

        /**
         * A null string field is dropped, since JSONObject.put with a null value removes the key;
         * after fromJson it comes back as an empty string rather than null. For example, a null
         * url gives no url entry, and the reparsed url is empty.
         */
        public String toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.put(KEY_ID, id);
                json.put(KEY_NAME, name);
                json.put(KEY_URL, url);
                json.put(KEY_PATH, path);
                json.put(KEY_SIZE, size);
                json.put(KEY_MD5, md5);
                json.put(KEY_STATE, progress);
                json.put(KEY_ERROR, total);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }

        /**
         * Every field is read with an opt call, so missing keys fall back to an empty string for
         * text and 0 for size, progress and total instead of failing. Only text that is not a JSON
         * object reaches the catch, which logs and returns null.
         */
        public static DownloadInfo fromJson(String json) {
            try {
                final JSONObject rec = new JSONObject(json);
                String id = rec.optString(KEY_ID);
                String name = rec.optString(KEY_NAME);
                String url = rec.optString(KEY_URL);
                String path = rec.optString(KEY_PATH);
                long size = rec.optLong(KEY_SIZE);
                String md5 = rec.optString(KEY_MD5);
                int progress = rec.optInt(KEY_STATE);
                int total = rec.optInt(KEY_ERROR);
                return new DownloadInfo(id, name, url, path, size, md5, progress, total);
            } catch (Exception e) {
                Log.e(decrypt(new byte[]{}, ""), decrypt(new byte[]{}, ""), e);
                return null;
            }
        }
    }

    /**
     * Reads the values in the order writeToParcel wrote them. If any read or parse throws, the
     * error is logged and the remaining fields keep their Java defaults; a null parcel skips all
     * reads.
     */
    public DownloadRequest(final Parcel in) {
        super(in);
        if (in != null) {
            try {
                requestId = in.readString();
                // check request id
                if (TextUtils.isEmpty(requestId)) {
                    // TextUtils.isEmpty treats null and empty alike, so a sender that wrote no id
                    // still ends up with a generated one.
                    requestId = generateRequestId();
                }
                priority = in.readInt();
                // Booleans travel as ints, written through boolToInt, and are read back through
                // isPositive.
                autoResume = isPositive(in.readInt());
                wifiOnly = isPositive(in.readInt());
                // flags is left null here if its JSON does not parse.
                flags = ConnectionFlags.fromJson(in.readString());
                downloadInfo = parseDownloadInfo(in.readString());
                // Ensures a DownloadInfo exists after a successful read, so getProgress and
                // getTotal return 0 instead of failing when the info JSON was empty or malformed.
                if (downloadInfo == null) {
                    downloadInfo = new DownloadInfo();
                }
            } catch (Exception e) {
                Log.e(decrypt(new byte[]{}, ""), decrypt(new byte[]{}, ""), e);
            }
        }
    }

    /**
     * DownloadInfo.fromJson already returns null on bad input; this wrapper adds a second catch
     * and maps any escaping exception to null as well.
     */
    private final DownloadInfo parseDownloadInfo(String jsonInfo) {
        try {
            return DownloadInfo.fromJson(jsonInfo);
        } catch (Exception e) {
            Log.e(TAG, decrypt(new byte[]{}, ""), e);
        }
        return null;
    }
}
