/*
 * Runs event uploads on one dedicated background thread. A lazily created singleton owns a
 * HandlerThread and a handler bound to its looper, and every message that handler receives calls
 * UploadTask.uploadEvents. flushNow queues an upload only when none is pending, using
 * DelayPolicy's delay, while scheduleUpload(true) drops any pending upload and queues a new one
 * for one second later.
 */
package com.xiaomi.onetrack.storage.upload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.xiaomi.onetrack.cloudconfig.DelayPolicy;
import com.xiaomi.onetrack.util.Logger;

import mimo_1011.text.cipher.StringCipher;

public class UploadScheduler {
    private static final String logTag = StringCipher.decrypt(new byte[]{}, "");

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built scheduler to
     * other threads.
     */
    private static volatile UploadScheduler instance = null;
    private SchedulerHandler handler;

    private UploadScheduler() {
        HandlerThread thread = new HandlerThread(StringCipher.decrypt(new byte[]{}, ""));
        thread.start();
        handler = new SchedulerHandler(thread.getLooper());
    }

    public static UploadScheduler getInstance() {
        if (instance == null) {
            synchronized (UploadScheduler.class) {
                if (instance == null) {
                    instance = new UploadScheduler();
                }
            }
        }
        return instance;
    }

    /**
     * Leaves an already pending upload where it is rather than moving it.
     */
    public void flushNow() {
        handler.scheduleIfAbsent(SchedulerHandler.UPLOAD_MESSAGE);
    }

    /**
     * 检测和调度上传操作
     */
    public void scheduleUpload(boolean delayOrImmediate) {
        // false does nothing, while true pushes any pending upload back to 1000 ms from now, so
        // repeated calls keep delaying it.
        if (!delayOrImmediate) {
            return;
        }

        SchedulerHandler tmpHandler = handler;
        if (tmpHandler != null) {
            tmpHandler.scheduleMessage(SchedulerHandler.UPLOAD_MESSAGE, 1000);
        }
    }


    public static final class SchedulerHandler extends Handler {

        public SchedulerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Logger.debug(StringCipher.decrypt(new byte[]{}, ""), StringCipher.decrypt(new byte[]{}, "") + message.what);

            // Every what value is handled the same way, and uploadEvents runs on the handler
            // thread.
            UploadTask.uploadEvents();
        }

        public void scheduleIfAbsent(int what) {
            if (!hasMessages(what)) {
                long delay = DelayPolicy.getDelay(what);
                Logger.debug(StringCipher.decrypt(new byte[]{}, ""), StringCipher.decrypt(new byte[]{}, "") + what + StringCipher.decrypt(new byte[]{}, "") + delay);
                scheduleMessage(what, delay);
            } else {
                Logger.debug(StringCipher.decrypt(new byte[]{}, ""), StringCipher.decrypt(new byte[]{}, "") + what);
            }
        }

        private void scheduleMessage(int what, long delay) {
            // Removing first keeps at most one pending message per what value.
            removeMessages(what);
            Logger.debug(StringCipher.decrypt(new byte[]{}, ""), StringCipher.decrypt(new byte[]{}, "") + what + StringCipher.decrypt(new byte[]{}, "") + delay);
            sendEmptyMessageDelayed(what, delay);
        }


        // 上传到服务端
        public static final int UPLOAD_MESSAGE = 0;
    }
}
