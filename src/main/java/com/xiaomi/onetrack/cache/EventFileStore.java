/*
 * Stores events in one file per calendar day, named by formatting today's date into
 * fileNameFormat, and gates their upload with two static flags. Each record is a JSON object of
 * event name and event text, encrypted by EventCache, encoded by KeySource and appended as one
 * line; readEvents reverses this for today's file only. canUpload is raised by a successful write
 * or a non-empty read, and cleanup lowers it when the directory is missing or empty. uploading is
 * raised by upload before it queues EventUploadTask and stays raised until setUploading(false) is
 * called. Writing, reading, cleanup and upload are synchronized on the class.
 */
package com.xiaomi.onetrack.cache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import com.xiaomi.onetrack.api.UploadCallback;
import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.crypto.KeySource;
import com.xiaomi.onetrack.util.IoUtils;
import com.xiaomi.onetrack.util.Logger;
import com.xiaomi.onetrack.util.TaskExecutor;
import mimo_1011.text.cipher.StringCipher;

public class EventFileStore {

    private static final String logTag = StringCipher.decode(new byte[]{}, "");
    private static final String dirName = StringCipher.decode(new byte[]{}, "");
    private static String fileNameFormat = StringCipher.decode(new byte[]{}, "");

    public static final String KEY_NAME = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_VALUE = StringCipher.decode(new byte[]{}, "");


    /**
     * Used only inside class-synchronized methods, each of which formats the current date, so
     * writes and reads on a given day pick the same file.
     */
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat(StringCipher.decode(new byte[]{}, ""));
    private static boolean enabled = false;
    /**
     * Starts true, so an upload may be tried before anything has been written in this process.
     */
    private static volatile boolean canUpload = true;
    public static final long MODE_NONE = 0;
    public static final long MODE_FIRST = 1;
    public static final long MODE_SECOND = 2;
    private static volatile boolean uploading = false;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Runs writeEvent on the calling thread and blocks it for the file work; write is the variant
     * that hands the work to TaskExecutor.
     */
    public static void writeAsync(String eventName, String event) {
        writeEvent(eventName, event);
    }

    private static synchronized void writeEvent(String eventName, String event) {
        FileWriter writer = null;
        BufferedWriter bfWriter = null;
        // The date is taken once per call, so a write just after midnight lands in the next day's
        // file, and readEvents on that day will not see the older records.
        String today = dateFormat.format(new Date());
        String fileName = String.format(fileNameFormat, today);
        File eventFile = new File(getDirPath(), fileName);
        try {
            if (!eventFile.exists()) {
                if (eventFile.getParentFile().exists()) {
                    eventFile.createNewFile();
                } else {
                    new File(eventFile.getParentFile().getAbsolutePath())
                            .mkdirs();
                    eventFile.createNewFile();
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_NAME, eventName);
            jsonObject.put(KEY_VALUE, event);
            byte[] data = EventCache.encrypt(jsonObject.toString());
            writer = new FileWriter(eventFile, true);
            bfWriter = new BufferedWriter(writer);
            bfWriter.write(KeySource.encode(data));
            bfWriter.newLine();
            // Reached only when no exception was thrown while writing, so a failed write leaves
            // the flag as it was.
            canUpload = true;
        } catch (Exception e) {
            Logger.error(logTag, StringCipher.decode(new byte[]{}, "") + e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(bfWriter);
            IoUtils.closeQuietly(writer);
        }
    }


    /**
     * Returns its argument so the call can be used inside a condition.
     */
    public static boolean setUploading(boolean isUploading) {
        uploading = isUploading;
        return isUploading;
    }

    private static String getDirPath() {
        return AppContext.getContext().getFilesDir().getAbsolutePath() + File.separator + dirName;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Upload proceeds only while this file is missing from the files directory.
     */
    public static boolean isMarkerAbsent() {
        return !new File(AppContext.getContext().getFilesDir(),
                StringCipher.decode(new byte[]{}, "")).exists();
    }

    public static boolean canUploadNow() {
        return !uploading && canUpload;
    }


    /**
     * A running upload or a lowered canUpload returns at once; otherwise the callback must be
     * non-null and the marker absent. For example, with no upload running, data present, a
     * callback and no marker, uploading is set and the task queued. A second call made before
     * setUploading(false) then returns at the first check.
     */
    public static synchronized void upload(UploadCallback callback) {
        if (!canUploadNow()) {
            return;
        }

        if (callback != null && isMarkerAbsent()) {
            setUploading(true);
            TaskExecutor.execute(new EventUploadTask(callback));
        }
    }

    public static void write(String eventName, String event) {
        TaskExecutor.execute(new EventWriteTask(eventName, event));
    }

    public static void setMarker(boolean allow) {
        File marker = new File(
                AppContext.getContext().getFilesDir(),
                StringCipher.decode(new byte[]{}, ""));

        File disableFile = new File(
                AppContext.getContext().getFilesDir(),
                StringCipher.decode(new byte[]{}, ""));
        try {
            // Passing true creates the first file and removes the second, and false does the
            // opposite. createNewFile leaves an existing file in place, and a failure is logged
            // together with the requested value.
            if (allow) {
                marker.createNewFile();
                if (disableFile.exists()) {
                    disableFile.delete();
                }
            } else {
                disableFile.createNewFile();
                if (marker.exists()) {
                    marker.delete();
                }
            }
        } catch (IOException e) {
            Logger.error(logTag, StringCipher.decode(
                    new byte[]{}, "") + allow + StringCipher.decode(new byte[]{}, ""), e);
        }
    }


    /**
     * With includeToday false, every file except today's is deleted, so yesterday's and older
     * files go while today's file stays; with true, all files are deleted. A missing directory
     * also clears canUpload.
     */
    public static synchronized void cleanup(boolean includeToday) {
        try {
            File directory = new File(getDirPath());
            if (!directory.exists() || !directory.isDirectory()) {
                canUpload = false;
                return;
            }
            String today = dateFormat.format(new Date());
            String todayFilename = String.format(fileNameFormat, today);
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    if (includeToday || !files[i].getName().equalsIgnoreCase(todayFilename)) {
                        files[i].delete();
                    }
                }
            }
            // canUpload is cleared only when nothing is left; otherwise it keeps its value.
            if (directory.listFiles().length == 0) {
                canUpload = false;
            }
        } catch (Exception e) {
            Logger.error(logTag, StringCipher.decode(
                    new byte[]{}, "") + e.toString());
            e.printStackTrace();
        }
    }

    public static synchronized List<JSONObject> readEvents() {
        BufferedReader reader = null;
        FileReader filereader = null;
        String today = dateFormat.format(new Date());
        String fileName = String.format(fileNameFormat, today);
        File eventFile = new File(getDirPath(), fileName);
        // Returns null when today has no file, and canUpload is then left unchanged.
        if (!eventFile.exists()) {
            return null;
        }
        List<JSONObject> events = new ArrayList<JSONObject>();
        try {
            filereader = new FileReader(eventFile);
            reader = new BufferedReader(filereader);
            String line = null;
            while ((line = reader.readLine()) != null) {
                try {
                    byte[] data = KeySource.decode(line);
                    String json = EventCache.decrypt(data);
                    events.add(new JSONObject(json));
                } catch (Exception e) {
                    // a bad line is skipped, the lines after it are still read
                    Logger.error(logTag, "skipped a bad line: " + e);
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, StringCipher.decode(
                    new byte[]{}, "") + e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(filereader);
        }

        // keep only the newest 200 events
        if (events.size() > 200) {
            // The result is a view backed by the full list; for 250 read events, indices 50
            // through 249 are kept.
            events = events.subList(events.size() - 200, events.size());
        }

        if (events.size() > 0) {
            canUpload = true;
        }

        return events;
    }
}
