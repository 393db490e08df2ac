/*
 * Keeps analytics events in a local SQLite table as encrypted JSON blobs and hands them back in
 * batches for upload, after which the uploaded rows are removed by id. A single lazily created
 * instance owns the database helper; creating it also posts a delayed task through TaskScheduler
 * and registers a broadcast receiver. Writes run either directly through saveEvent or via
 * saveAsync, which queues a SaveTask, and writes and deletes lock on the helper object. Inserts
 * and deletes keep DelayPolicy's cache-empty flag in line with the table contents. Reads call
 * queryEvents with a priority bound, then pass the returned ids to deleteByIds.
 */
package com.xiaomi.onetrack.cache;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.onetrack.cloudconfig.DelayPolicy;
import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.crypto.CipherUtil;
import com.xiaomi.onetrack.crypto.KeyGenerator;
import com.xiaomi.onetrack.crypto.KeySource;
import com.xiaomi.onetrack.util.Logger;
import com.xiaomi.onetrack.util.TimeRecorder;

import java.util.ArrayList;

import mimo_1011.text.cipher.StringCipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventCache {

    private static final String TAG = StringCipher.decode(new byte[]{}, "");

    private static final boolean LOG_ENABLED = false;

    static final int RETENTION_DAYS = 7;

    /**
     * Cap of 307,200 characters of decrypted JSON text gathered by one queryEvents call; the row
     * that crosses it is still included.
     */
    private static final int MAX_READ_SIZE = 300 * 1024;

    /**
     * Cap of 204,800 bytes on one encrypted event blob; larger events are dropped rather than
     * stored.
     */
    private static final int MAX_BLOB_SIZE = 200 * 1024;

    private static final String SORT_ORDER = StringCipher.decode(new byte[]{}, "");

    private static final int MAX_RECORDS = 300;

    /**
     * One receiver shared by the class, registered each time the constructor runs.
     */
    private static BroadcastReceiver sReceiver = new IntentReceiver();

    private static volatile EventCache sInstance;

    /**
     * Creates the schema once at database version 1; onUpgrade does no migration, so changing the
     * schema needs code there as well as in CREATE_TABLE_SQL.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_ID = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_TAG = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_CONTENT = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_TIME = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_TYPE = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_VERSION = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_DATA = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_PRIORITY = StringCipher.decode(new byte[]{}, "");

        private static final String CREATE_TABLE_SQL = StringCipher.decode(new byte[]{}, "");

        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, StringCipher.decode(new byte[]{}, ""), null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing.
        }
    }

    private DatabaseHelper mHelper;

    /**
     * Runs only through init, so the delayed task and receiver registration happen once per
     * created instance.
     */
    private EventCache() {
        Context context = AppContext.getContext();
        mHelper = new DatabaseHelper(context);
        scheduleDelayed();
        registerReceiver(context);
    }

    public static DatabaseHelper getHelper(EventCache cache) {
        return cache.mHelper;
    }

    private static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(StringCipher.decode(new byte[]{}, ""));
        filter.addAction(StringCipher.decode(new byte[]{}, ""));
        context.registerReceiver(sReceiver, filter);
    }

    /**
     * Passing null as the where clause removes every row of the table; failures are printed and
     * swallowed.
     */
    private void clearEvents() {
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.delete(StringCipher.decode(new byte[]{}, ""), null, null);
            Logger.debug(TAG, StringCipher.decode(new byte[]{}, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 both for an empty table and when the count query throws, so callers cannot tell
     * the two apart.
     */
    public long count() {
        try {
            return DatabaseUtils.queryNumEntries(mHelper.getReadableDatabase(), StringCipher.decode(new byte[]{}, ""));
        } catch (Exception e) {
            Logger.error(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
        }
        return 0;
    }

    public static void saveEvent(EventCache eventCache, BaseEvent event) {
        eventCache.insertEvent(event);
    }

    /**
     * Lazily creates the instance through init's double-checked lock; sInstance is volatile so
     * other threads see a fully built object.
     */
    public static EventCache getInstance() {
        if (sInstance == null) {
            init(AppContext.getContext());
        }

        return sInstance;
    }

    /**
     * Holds the helper's lock so that inserts do not interleave with deleteByIds.
     */
    private void insertEvent(BaseEvent event) {
        synchronized (mHelper) {
            // Invalid events are logged by name and never stored.
            if (!event.isValid()) {
                Logger.warn(TAG, StringCipher.decode(new byte[]{}, "") + event.getEventName());
                return;
            }
            SQLiteDatabase db = mHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(StringCipher.decode(new byte[]{}, ""), event.getTag());
            values.put(StringCipher.decode(new byte[]{}, ""), event.getType());
            values.put(StringCipher.decode(new byte[]{}, ""), event.getEventName());
            values.put(StringCipher.decode(new byte[]{}, ""), event.getPriority());
            values.put(StringCipher.decode(new byte[]{}, ""), System.currentTimeMillis());
            // The whole data object is serialized and encrypted before the size check, so the 200
            // KB limit applies to ciphertext, not to the JSON text.
            byte[] content = encrypt(event.getData().toString());

            if (content.length > MAX_BLOB_SIZE) {
                Logger.error(TAG, StringCipher.decode(new byte[]{}, ""));
                return;
            }

            values.put(StringCipher.decode(new byte[]{}, ""), content);

            // SQLiteDatabase.insert returns -1 on failure, which skips the bookkeeping below.
            long id = db.insert(StringCipher.decode(new byte[]{}, ""), null, values);
            Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + id);

            if(id != -1) {
                if(Logger.debugEnabled) {
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count());
                }

                long now = System.currentTimeMillis();
                String logEnd = StringCipher.decode(new byte[]{}, "");
                // Only an event whose name matches this decoded value records its insert time with
                // TimeRecorder.
                if (logEnd.equals(event.getEventName())) {
                    TimeRecorder.record(now);
                }
                // Any successful insert marks the cache as non-empty for DelayPolicy.
                DelayPolicy.setCacheEmpty(false);
            }
        }

    }

    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (EventCache.class) {
                if (sInstance == null) {
                    sInstance = new EventCache();
                }
            }
        }
    }

    /**
     * Returns at once; the write happens later on whatever thread TaskScheduler uses.
     */
    public synchronized void saveAsync(BaseEvent event) {
        TaskScheduler.post(new SaveTask(this, event));
    }

    /**
     * Returns null when nothing is read, when the first row's priority is above the bound, or on
     * any error. For example, with priority 2, a first row of priority 1 lets reading go on, while
     * a first row of priority 3 returns null at once.
     */
    public QueryResult queryEvents(int priority) {
        Cursor cursor = null;
        QueryResult queryResult = null;

        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            cursor = db.query(StringCipher.decode(new byte[]{}, ""),
                    null,
                    null,
                    null,
                    null,
                    null,
                    SORT_ORDER);

            int idIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
            int typeIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
            cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
            cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
            int priorityIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
            int dataIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
            int timeIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));

            int cumulativeSize = 0;
            JSONArray data = new JSONArray();
            ArrayList<Long> recordIds = new ArrayList<>();

            boolean isFirstRow = true;
            int currentPriority = Integer.MIN_VALUE;
            int count = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                long createAt = cursor.getLong(timeIndex);
                String type = cursor.getString(typeIndex);

                // A null blob leaves dataStr null; the parse below then throws, and the row is
                // logged and skipped.
                byte[] bytes = cursor.getBlob(dataIndex);
                String dataStr = null;
                if(bytes != null) {
                    dataStr = decrypt(bytes);
                }

                // Only the first row's priority is checked; a higher one means nothing to read.
                if(isFirstRow) {
                    currentPriority = cursor.getInt(priorityIndex);
                    if(currentPriority <= priority) {
                        isFirstRow = false;
                    } else {
                        Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + priority + StringCipher.decode(new byte[]{}, "") + currentPriority);
                        return null;
                    }
                }

                // Rows that fail to parse add neither data nor an id, so deleteByIds will not
                // remove them.
                try {
                    JSONObject eventObject = new JSONObject(dataStr);
                    data.put(eventObject);
                    recordIds.add(id);
                    count++;
                    cumulativeSize += dataStr.length();
                } catch (Exception e) {
                    Logger.error(TAG, StringCipher.decode(new byte[]{}, ""), e);
                }
                // Size is counted in characters of dataStr. For instance, about 150 rows of 2,048
                // characters reach 307,200 and stop the loop.
                if (cumulativeSize >= MAX_READ_SIZE) {
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + cumulativeSize);
                    break;
                }
            }

            if (recordIds.size() > 0) {
                boolean reachEnd;
                // After a full scan the cursor is past the last row. After a size break it still
                // sits on the last row read, so reachEnd then depends on that row's priority.
                if (cursor.isAfterLast()) {
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, ""));
                    reachEnd = true;
                } else {
                    reachEnd = cursor.getInt(priorityIndex) > priority;
                }
                queryResult = new QueryResult(data, count, recordIds, reachEnd);
            }
        } catch (SQLiteBlobTooBigException e) {
            Logger.error(TAG, StringCipher.decode(new byte[]{}, ""), e);
            clearEvents();
        } catch (Exception e) {
            Logger.debug(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return queryResult;
    }

    /**
     * Posts a ScheduleTask for this cache to run about one second later.
     */
    public void scheduleDelayed() {
        TaskScheduler.postDelayed(new ScheduleTask(this), 1000L);
    }

    public int deleteByIds(ArrayList<Long> ids) {
        if(ids == null || ids.size() == 0) {
            return 0;
        }

        synchronized (mHelper) {
            try {
                SQLiteDatabase database = mHelper.getWritableDatabase();
                // Estimates the builder size from the first id's digit count. For ids [5, 12, 7]
                // it gives (1+1)*3+16 = 22; StringBuilder grows if longer ids need more room.
                int capacity = (Long.toString(ids.get(0)).length() + 1) * ids.size() + 16;
                StringBuilder idList = new StringBuilder(capacity);
                idList.append(StringCipher.decode(new byte[]{}, "")).append(StringCipher.decode(new byte[]{}, "")).append(ids.get(0));
                for (int i = 1, size = ids.size(); i < size; i++) {
                    idList.append(StringCipher.decode(new byte[]{}, "")).append(ids.get(i));
                }
                idList.append(StringCipher.decode(new byte[]{}, ""));
                int deleted = database.delete(StringCipher.decode(new byte[]{}, ""), idList.toString(), null);
                Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + deleted);

                // Counts through the singleton rather than this instance, then sets DelayPolicy's
                // empty flag from the remaining row count.
                long count = getInstance().count();
                DelayPolicy.setCacheEmpty(count == 0);

                Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count);
                return deleted;
            } catch (Exception e) {
                Logger.error(TAG, StringCipher.decode(new byte[]{}, "") + e);
            }
            return 0;
        }
    }

    /**
     * The key is rebuilt from KeySource's seed on every call. encrypt and decrypt use the same
     * derivation, so stored blobs decrypt only while that seed stays the same. Text is encoded
     * with the platform default charset.
     */
    public static byte[] encrypt(String content) {
        String key = KeyGenerator.generate(KeySource.getSeed(), true);
        return CipherUtil.encrypt(content.getBytes(), key.getBytes());
    }

    /**
     * Decodes the decrypted bytes with the platform default charset, matching the getBytes call in
     * encrypt.
     */
    public static String decrypt(byte[] content) {
        String key = KeyGenerator.generate(KeySource.getSeed(), true);
        byte[] bytes = CipherUtil.decrypt(content, key.getBytes());
        return new String(bytes);
    }
}
