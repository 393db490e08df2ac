/*
 * Keeps one cache file per event name under the app's files directory. Each line of that file is a
 * JSON object holding a key and a value, encrypted by EventCache and encoded by KeySource. A
 * lazily created singleton owns a background HandlerThread, and writeAsync and removeEvents only
 * post a CacheWriteTask or CacheRemoveTask to its Handler and return at once. writeFile and
 * readEvents are static and synchronized on the class, so a read and a write made through them
 * never overlap. readEvents undoes the line format that writeFile produces.
 */
package com.xiaomi.onetrack.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.xiaomi.onetrack.core.AppContext;
import com.xiaomi.onetrack.crypto.KeySource;
import com.xiaomi.onetrack.util.IoUtils;
import com.xiaomi.onetrack.util.Logger;
import mimo_1011.text.cipher.StringCipher;

public class EventCacheWriter {

    private static final String logTag = StringCipher.decode(new byte[]{}, "");
    private static final String dirName = StringCipher.decode(new byte[]{}, "");
    private static String fileNameFormat = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_NAME = StringCipher.decode(new byte[]{}, "");
    public static final String KEY_VALUE = StringCipher.decode(new byte[]{}, "");

    private static String threadName = StringCipher.decode(new byte[]{}, "");
    /**
     * Volatile so a thread that skips the lock in getInstance or ensureInstance sees a fully
     * constructed object.
     */
    private static volatile EventCacheWriter instance;
    /**
     * Stays null when the constructor fails to start the thread; writeAsync and removeEvents then
     * drop every request without error.
     */
    private Handler handler;

    /**
     * Static bridge to the private writeFile; the writer argument only routes the call, since
     * writeFile is static and uses no instance state.
     */
    public static void writeTo(EventCacheWriter cacheWriter, String eventName, String key, String value){
        cacheWriter.writeFile(eventName, key, value);
    }

    /**
     * The second null test inside the lock stops two racing threads from each creating a writer
     * with its own HandlerThread.
     */
    public static void ensureInstance(){
        if (instance == null){
            synchronized (EventCacheWriter.class) {
                if (instance == null) {
                    instance = new EventCacheWriter();
                }
            }
        }
    }

    private EventCacheWriter(){
        try {
            HandlerThread handlerThread = new HandlerThread(threadName);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }catch (Throwable throwable){
            Logger.error(
                    StringCipher.decode(new byte[]{}, ""),
                    StringCipher.decode(new byte[]{}, "") +throwable.getMessage()
            );
        }
    }

    /**
     * Rebuilt on every call from the application context, so AppContext must hold a context before
     * any file access.
     */
    private static String getDirPath(){
        return AppContext.getContext().getFilesDir().getAbsolutePath()
                + File.separator
                + dirName;
    }
    public static EventCacheWriter getInstance(){
        if (instance == null){
            ensureInstance();
        }
        return instance;
    }

    /**
     * Null or empty names are ignored. Posts run on the single handler thread in the order they
     * were queued, so a removal posted after a write runs after that write.
     */
    public synchronized void removeEvents(String eventName) {
        if(handler != null && !TextUtils.isEmpty(eventName)) {
            handler.post(new CacheRemoveTask(this, eventName));
        }
    }

    private static synchronized void writeFile(String eventName, String key, String value) {
        FileWriter writer = null;
        BufferedWriter bfWriter = null;
        try {
            String fileName = String.format(fileNameFormat, eventName);
            File eventFile = new File(getDirPath(), fileName);
            // Missing parent directories are created first, because createNewFile throws an
            // IOException when the parent does not exist.
            if (!eventFile.exists()) {
                if (eventFile.getParentFile().exists()) {
                    eventFile.createNewFile();
                } else {
                    new File(eventFile.getParentFile().getAbsolutePath()).mkdirs();
                    eventFile.createNewFile();
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_NAME, key);
            // With org.json, a null value removes the key, so a null value leaves a record holding
            // only the key entry.
            jsonObject.put(KEY_VALUE, value);
            byte[] data = EventCache.encrypt(jsonObject.toString());
            // Append mode keeps earlier records. The newline after each encoded record is what
            // lets readEvents split the file back into records with readLine.
            writer = new FileWriter(eventFile, true);
            bfWriter = new BufferedWriter(writer);
            bfWriter.write(KeySource.encode(data));
            bfWriter.newLine();
        } catch (Throwable th) {
            // Errors are logged and swallowed, so callers get no sign that a record was lost.
            Logger.error(logTag, StringCipher.decode(new byte[]{}, "") + th.getMessage());
        } finally {
            IoUtils.closeQuietly(bfWriter);
            IoUtils.closeQuietly(writer);
        }
    }

    /**
     * Requires a non-empty event name and key, while the value may be null or empty. The write
     * itself happens later on the handler thread.
     */
    public void writeAsync(String eventName, String key, String value) {
        if (handler != null && !TextUtils.isEmpty(eventName) && !TextUtils.isEmpty(key)) {
            handler.post(new CacheWriteTask(this, eventName, key, value));
        }
    }

    public synchronized void deleteFile(String eventName) {
        try {
            File directory = new File(getDirPath());
            if (!directory.exists() || !directory.isDirectory()) {
                return;
            }
            String fileName = String.format(fileNameFormat, eventName);
            File[] files = directory.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    // Matches the formatted name ignoring case and stops after deleting the first
                    // match; a missing directory makes this a no-op.
                    if (files[i].getName().equalsIgnoreCase(fileName)) {
                        files[i].delete();
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, StringCipher.decode(new byte[]{}, "") + e.toString());
        }
    }

    public static synchronized List<JSONObject> readEvents(String eventName) {
        FileReader reader = null;
        BufferedReader bfReader = null;
        List<JSONObject> events = null;
        try {
            String fileName = String.format(fileNameFormat, eventName);
            File eventFile = new File(getDirPath(), fileName);
            // Null means there is no file for this name, while an empty list means the file exists
            // but held no readable line. For example, a file of three lines with a corrupt second
            // line gives back two objects.
            if (!eventFile.exists()) {
                return null;
            }
            events = new ArrayList<JSONObject>();
            reader = new FileReader(eventFile);
            bfReader = new BufferedReader(reader);
            String line = null;
            while ((line = bfReader.readLine()) != null) {
                try {
                    byte[] data = KeySource.decode(line);
                    String json = EventCache.decrypt(data);
                    events.add(new JSONObject(json));
                } catch (Exception e) {
                    // a bad line is skipped, the lines after it are still read
                    Logger.error(logTag, "skipped a bad line: " + e);
                }
            }
            return events;
        } catch (Exception e) {
            Logger.error(logTag, StringCipher.decode(new byte[]{}, "") + e.toString());
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(bfReader);
            IoUtils.closeQuietly(reader);
        }
        // events read before a failure are still returned
        return events;
    }
}
