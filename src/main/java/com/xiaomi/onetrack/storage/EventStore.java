/*
 * Keeps tracking events in a local SQLite table through the nested SQLiteOpenHelper, as one lazily
 * created shared instance. Events are written directly or through a background InsertTask, and are
 * read back in batches of at most BATCH_SIZE. Rows are skipped when their level shows too many
 * uploads or too little time since the event, judged by DelayPolicy. Rows can be removed or
 * updated by id, cleared in bulk, or purged by a cleanup pass that starts one second after
 * construction. Insert, load, delete and update lock on dbHelper, so they never run at the same
 * time; count() does not lock.
 */
package com.xiaomi.onetrack.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.xiaomi.onetrack.storage.task.TaskScheduler;
import com.xiaomi.onetrack.storage.event.EventItem;
import com.xiaomi.onetrack.storage.upload.EventBatch;
import com.xiaomi.onetrack.cloudconfig.DelayPolicy;
import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.core.BaseEvent;
import com.xiaomi.onetrack.util.Logger;

import java.util.ArrayList;

import mimo_1011.text.cipher.StringCipher;

/**
 * 功能：数据库
 */

public class EventStore {
    private static final String TAG = StringCipher.decode(new byte[]{}, "");
    private static final String ORDER_BY = StringCipher.decode(new byte[]{}, "");
    /**
     * Upper bound on how many rows one loadEvents call packs into a batch; rows that are skipped
     * as not due do not count toward it.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * Upload-count cap: isDue never releases a row whose level is 4 or more, and deleteOld binds
     * this value as its selection argument.
     */
    private static final int MAX_LEVEL = 4;
    private static final int MAX_AGE = 5 * 60;
    private static final int MAX_DB_SIZE = 200 * 1024;
    static final int KEEP_DAYS = 7;
    /**
     * Created once by init under a class lock and never replaced afterwards.
     */
    private static EventStore instance;
    // the database helper
    private final DatabaseHelper dbHelper;

    /**
     * The helper is built from the context that AppContext holds, and the first cleanup pass is
     * queued before the constructor returns.
     */
    private EventStore() {
        Context context = AppContext.getContext();
        dbHelper = new DatabaseHelper(context);
        scheduleCleanup();
    }

    /**
     * Static entry to the private synchronous insert; it returns the new row id, or -1 when the
     * item is invalid or the write fails.
     */
    public static long insertEvent(EventStore store, EventItem eventItem) {
        return store.insertRecord(eventItem);
    }

    public static DatabaseHelper getHelper(EventStore store) {
        return store.dbHelper;
    }

    /**
     * If init has not run yet, it is called here with the AppContext context, so callers never get
     * null unless construction threw.
     */
    public static EventStore getInstance() {
        if (instance == null) {
            init(AppContext.getContext());
        }

        return instance;
    }

    /**
     * Double-checked locking: the outer check avoids taking the class lock after the first
     * creation, and the inner check stops two threads from both constructing. The constructor
     * fetches its context from AppContext on its own.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (EventStore.class) {
                if (instance == null) {
                    instance = new EventStore();
                }
            }
        }
    }

    /**
     * Only hands the event to TaskScheduler. If scheduling throws, the event is dropped and the
     * error is only logged.
     */
    public void insertAsync(BaseEvent event) {
        try {
            TaskScheduler.execute(new InsertTask(this, event));
        } catch (Throwable e) {
            Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
        }
    }

    /**
     * Runs under the helper lock. Invalid items are rejected with a warning and -1. Any throwable
     * reaches the final return -1, so callers see -1 for both rejection and failure.
     */
    private long insertRecord(EventItem eventItem) {
        synchronized (dbHelper) {
            try {
                if (eventItem.isValid()) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put(StringCipher.decode(new byte[]{}, ""), eventItem.getType());
                    values.put(StringCipher.decode(new byte[]{}, ""), eventItem.getTime());
                    values.put(StringCipher.decode(new byte[]{}, ""), eventItem.getLevel());
                    values.put(StringCipher.decode(new byte[]{}, ""), eventItem.getStatus());
                    values.put(StringCipher.decode(new byte[]{}, ""), eventItem.getData());

                    // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
                    // The id column is not supplied, so the database assigns it.
                    long id = db.insert(StringCipher.decode(new byte[]{}, ""), null, values);
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + id);
                    // The row count costs an extra query, so it runs only when debug logging is
                    // on.
                    if (Logger.debugEnabled) {
                        Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count());
                    }

                    return id;
                } else {
                    Logger.warn(TAG, StringCipher.decode(new byte[]{}, "") + eventItem.getLevel());
                    return -1;
                }
            } catch (Throwable e) {
                Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
            }
        }

        return -1;
    }

    /**
     * Scans the whole table in ORDER_BY order and keeps due rows until 100 are collected or the
     * cursor runs out. It returns null on any error, so callers must handle null as well as an
     * empty batch.
     */
    public EventBatch loadEvents() {
        synchronized (dbHelper) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.query(
                        StringCipher.decode(new byte[]{}, ""), // 字符串，要检索的表;
                        null, // String[] columns, 要返回的列的字符串数组；
                        null, // String selection, 描述where字句的字符串
                        null, // String[] selectionArgs, 对应selection中的？参数
                        null, // String groupBy, 分组依据(GROUP By)的字符串
                        null, // String having, 对应group by的后组合条件；
                        ORDER_BY);  // String orderBy 如果以特定的格式显示，使用必要的字句

                int typeIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
                int idIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
                cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
                cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
                int timeIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
                int dataIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));
                int levelIndex = cursor.getColumnIndex(StringCipher.decode(new byte[]{}, ""));

                ArrayList<EventItem> eventItems = new ArrayList<>();

                int batchCount = 0;
                EventItem eventItem = null;
                long now = System.currentTimeMillis();
                // A continue inside a do-while jumps to the while test, so skipped rows leave
                // batchCount unchanged. For example, with 250 rows of which the first 30 are not
                // due, the loop stops after reading row 130 holding 100 items.
                do {
                    if (!cursor.moveToNext()) {
                        break;
                    }

                    int eventLevel = cursor.getInt(levelIndex);
                    long eventTime = cursor.getLong(timeIndex);
                    if (!isDue(now, eventTime, eventLevel)) {
                        continue;
                    }

                    int eventType = cursor.getInt(typeIndex);
                    String eventData = cursor.getString(dataIndex);

                    eventItem = new EventItem();
                    eventItem.setData(eventData);
                    eventItem.setType(eventType);
                    eventItem.setTime(eventTime);
                    eventItem.setLevel(eventLevel);
                    eventItem.setId(cursor.getInt(idIndex));
                    eventItems.add(eventItem);
                    batchCount++;
                } while (batchCount < BATCH_SIZE);

                // an empty batch always counts as the last one
                boolean isLast;
                // When the cursor is past the end, every row has been examined. If the hundredth
                // item was exactly the last row, the cursor still sits on that row, so isLast is
                // false; the next call then returns an empty batch, which counts as last.
                if (eventItems.size() <= 0) {
                    isLast = true;
                } else {
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + eventItems.size());
                    if (cursor.isAfterLast()) {
                        Logger.debug(TAG, StringCipher.decode(new byte[]{}, ""));
                        isLast = true;
                    } else {
                        isLast = false;
                    }
                }

                // batchCount always equals eventItems.size() here, because it is only incremented
                // right after an add.
                return new EventBatch(batchCount, eventItems, isLast);
            } catch (SQLiteBlobTooBigException e) {
                // 行数据过大无法读入CursorWindow时，清空全部事件
                Logger.error(TAG, StringCipher.decode(new byte[]{}, ""), e);
                // clearAll runs while this method still holds the helper lock, so the wipe cannot
                // interleave with other writers.
                clearAll();
                return null;
            } catch (Exception e) {
                Logger.debug(TAG, "", e);
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Deletes every row without taking the lock itself; its only caller already holds dbHelper.
     * Failures are printed and ignored.
     */
    private void clearAll() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(StringCipher.decode(new byte[]{}, ""), null, null);
            Logger.debug(TAG, StringCipher.decode(new byte[]{}, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleCleanup() {
        // The delay of 1000 passed to TaskScheduler is the one-second wait before CleanupTask
        // runs.
        TaskScheduler.executeDelayed(new CleanupTask(this), 1000);
    }

    /**
     * Counts matches first and deletes only when the count is nonzero. The query and the delete
     * share the same selection and argument, so they target the same rows.
     */
    public void deleteOld() {
        synchronized (dbHelper) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // select
                String selection = StringCipher.decode(new byte[]{}, "");
                String[] selectionArgs = {Long.toString(MAX_LEVEL)};
                cursor = db.query(
                        StringCipher.decode(new byte[]{}, ""),
                        new String[]{StringCipher.decode(new byte[]{}, "")},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        ORDER_BY);
                if (cursor.getCount() != 0) {
                    // delete
                    int count = db.delete(StringCipher.decode(new byte[]{}, ""), selection, selectionArgs);
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count);
                }

                if (Logger.debugEnabled) {
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count());
                }
            } catch (Exception e) {
                Logger.info(TAG, StringCipher.decode(new byte[]{}, "") + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * 判断事件是否到达上传时间
     * @param eventTime    事件发生事件
     * @param uploadTimes  事件已经上传次数
     */
    public boolean isDue(long now, long eventTime, int uploadTimes) {
        // The uploadTimes value passed in is the row's level. At 0 or below a row is due at once;
        // at 4 or more it is never due.
        if (uploadTimes <= 0) {
            return true;
        }

        // Levels 1 to 3 wait getRetryDelay(level - 1); for example, level 2 uses getRetryDelay(1).
        // The absolute time difference is compared with that delay, so a clock set backwards still
        // lets the row become due.
        if (uploadTimes < MAX_LEVEL) {
            int delay = DelayPolicy.getRetryDelay(uploadTimes - 1);
            return Math.abs(now - eventTime) >= delay;
        }

        return false;
    }

    /**
     * Does not take the helper lock. On error it logs and returns 0, which looks the same as an
     * empty table.
     */
    public long count() {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            return DatabaseUtils.queryNumEntries(db, StringCipher.decode(new byte[]{}, ""));
        } catch (Exception e) {
            Logger.error(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
        }

        return 0L;
    }

    /**
     * Null or empty lists return 0 without opening the database. Otherwise one delete statement
     * built from every id removes the rows, and it returns the number of deleted rows, or 0 on
     * error.
     */
    public int deleteByIds(ArrayList<Integer> ids) {
        synchronized (dbHelper) {
            if (ids == null || ids.size() == 0) {
                return 0;
            }

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                // Only a capacity hint taken from the first id's digit count; for example, 3 ids
                // starting with 42 give 3*(2+1)+16=25, and the builder grows as needed.
                StringBuilder builder = new StringBuilder(ids.size() * (Long.toString(ids.get(0)).length() + 1) + 16);
                builder.append(StringCipher.decode(new byte[]{}, "")).append(StringCipher.decode(new byte[]{}, "")).append(ids.get(0));
                for (int i = 1, n = ids.size(); i < n; i++) {
                    builder.append(StringCipher.decode(new byte[]{}, "")).append(ids.get(i));
                }
                builder.append(StringCipher.decode(new byte[]{}, ""));
                int count = db.delete(StringCipher.decode(new byte[]{}, ""), builder.toString(), null);
                Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count);
                if (Logger.debugEnabled) {
                    Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + count());
                }
                return count;
            } catch (Exception e) {
                Logger.error(TAG, StringCipher.decode(new byte[]{}, "") + e);
                return 0;
            }
        }
    }

    /**
     * All per-id updates run in one transaction. If any execSQL throws, setTransactionSuccessful
     * is skipped and endTransaction rolls every update back. The database is closed afterwards.
     */
    public void updateStatus(ArrayList<Integer> ids) {
        synchronized (dbHelper) {
            try {
                if (ids == null || ids.size() <= 0) {
                    return;
                }

                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    for (int id : ids) {
                        // Each statement is formatted from a template with four string arguments
                        // and the integer id.
                        db.execSQL(String.format(StringCipher.decode(new byte[]{}, ""),
                                StringCipher.decode(new byte[]{}, ""),
                                StringCipher.decode(new byte[]{}, ""),
                                StringCipher.decode(new byte[]{}, ""),
                                StringCipher.decode(new byte[]{}, ""),
                                id));
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    Logger.error(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
                } finally {
                    if (db != null) {
                        try {
                            // endTransaction commits only when setTransactionSuccessful was
                            // reached; close follows in the same try, so a failing commit also
                            // skips the close.
                            db.endTransaction();
                            db.close();
                        } catch (Exception e) {
                            Logger.error(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.debug(TAG, StringCipher.decode(new byte[]{}, "") + e.getMessage());
            }
        }
    }


    /**
     * Opens the database named in the constructor at version 1 and creates the event table from
     * CREATE_TABLE_SQL the first time it is opened.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        // database version
        private static final int DB_VERSION = 1;

        // table
        public static final String TABLE_NAME = StringCipher.decode(new byte[]{}, "");

        // columns
        public static final String COLUMN_ID = StringCipher.decode(new byte[]{}, "");
        public static final String COLUMN_TYPE = StringCipher.decode(new byte[]{}, "");
        public static final String COLUMN_DATA = StringCipher.decode(new byte[]{}, "");
        public static final String COLUMN_TIME = StringCipher.decode(new byte[]{}, "");
        public static final String COLUMN_LEVEL = StringCipher.decode(new byte[]{}, "");
        public static final String COLUMN_STATUS = StringCipher.decode(new byte[]{}, "");

        public static final String COLUMN_EXTRA = StringCipher.decode(new byte[]{}, "");
        public static final String COLUMN_CREATED = StringCipher.decode(new byte[]{}, "");

        private static final String CREATE_TABLE_SQL = StringCipher.decode(new byte[]{}, "");


        /**
         * A null cursor factory makes SQLiteOpenHelper use the default cursors.
         */
        public DatabaseHelper(Context context) {
            super(context, StringCipher.decode(new byte[]{}, ""), null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        /**
         * Left empty, so raising DB_VERSION would keep the existing table and its rows unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        }
    }
}
