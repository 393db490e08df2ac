/*
 * Drains stored events in batches on the calling thread. After isUploadAllowed passes, each round
 * deletes old rows, loads a batch, sends each item's data to TrackFilter.accept, removes accepted
 * items from EventStore and passes the rest to updateStatus. The loop stops on an empty batch, on
 * a batch flagged as last, or at the round cap, and any Throwable ends it with a debug log.
 */
package com.xiaomi.onetrack.storage.upload;

import com.xiaomi.onetrack.net.NetworkChecker;
import com.xiaomi.onetrack.net.TrackFilter;
import com.xiaomi.onetrack.storage.EventStore;
import com.xiaomi.onetrack.storage.event.EventItem;
import com.xiaomi.onetrack.util.Logger;
import com.xiaomi.onetrack.util.SystemUtil;

import java.util.ArrayList;

import mimo_1011.text.cipher.StringCipher;

public class UploadTask {
    private static final String logTag = StringCipher.decrypt(new byte[]{}, "");

    public static void uploadEvents() {
        try {
            // 先判断有没有上传权限，并且确实有事件要上传
            if (!isUploadAllowed()) {
                return;
            }

            Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, ""));
            int count = 0;
            while (true) {
                count++;
                if (count > 21) {
                    // 连续上传21次都有数据，中断循环，等待下次上传
                    break;
                }

                // deleteOld runs before every load, so each batch is read after that round's
                // cleanup.
                EventStore.getInstance().deleteOld();
                EventBatch batch = EventStore.getInstance().loadEvents();
                if (batch == null || batch.events == null || batch.events.size() <= 0) {
                    Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, ""));
                    break;
                }

                ArrayList<Integer> eventIds = new ArrayList<>();
                ArrayList<Integer> dirtyIds = new ArrayList<>();
                for (EventItem item : batch.events) {
                    // An accepted item's id is queued for deletion, while a rejected one stays in
                    // the store and is passed to updateStatus.
                    boolean shouldDelete = TrackFilter.accept(item.getData());
                    int id = item.getId();
                    if (shouldDelete) {
                        eventIds.add(id);
                    } else {
                        dirtyIds.add(id);
                    }
                }
                // Each store call is skipped when its list is empty, so a round with only accepted
                // or only rejected items makes just one of them.
                if (eventIds.size() > 0) {
                    EventStore.getInstance().deleteByIds(eventIds);
                }
                if (dirtyIds.size() > 0) {
                    EventStore.getInstance().updateStatus(dirtyIds);
                }

                if (batch.isLastBatch) {
                    Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, ""));
                    break;
                }
            }
        } catch (Throwable e) {
            Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, "") + e.getMessage());
        }
    }

    // 有权限
    private static boolean isUploadAllowed() {
        // The checks run in order and the first failure returns false: first disabled state for
        // this tag, then network availability, then an empty store.
        if (SystemUtil.isDisabled(logTag)) {
            Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, ""));
            return false;
        }

        if (!NetworkChecker.isAvailable()) {
            Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, ""));
            return false;
        }


        if (EventStore.getInstance().count() == 0) {
            Logger.debug(logTag, StringCipher.decrypt(new byte[]{}, ""));
            return false;
        }

        return true;
    }
}
