/*
 * A process-wide FIFO of pending activation popups, plus the time the last one was shown. Every
 * method holds the class lock. Callers peek at the head, show it, then call removeFirst or remove,
 * and each of these is a separate lock hold.
 */
package com.miui.zeus.mimo.sdk;

import com.miui.zeus.mimo.sdk.activate.ActivatePopupInfo;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Activation popups waiting to be shown, shared by the popup loop and the UI callbacks.
public final class PopupQueue {
    private static final LinkedList<ActivatePopupInfo> QUEUE = new LinkedList<>();
    private static long lastShowTime;

    private PopupQueue() {
    }

    // Newer entries replace queued ones of the same ad.
    public static synchronized void addAll(List<ActivatePopupInfo> infos, boolean atFront) {
        // Duplicates are matched by id, not by equality. For example, the queue [A1, B2] with
        // incoming [A1'] becomes [B2, A1'], or [A1', B2] when atFront is set. Duplicates within
        // infos itself are kept.
        for (ActivatePopupInfo info : infos) {
            Iterator<ActivatePopupInfo> it = QUEUE.iterator();
            while (it.hasNext()) {
                if (it.next().getId() == info.getId()) {
                    it.remove();
                }
            }
        }
        if (atFront) {
            QUEUE.addAll(0, infos);
        } else {
            QUEUE.addAll(infos);
        }
    }

    public static synchronized boolean isEmpty() {
        return QUEUE.isEmpty();
    }

    public static synchronized ActivatePopupInfo peek() {
        return QUEUE.peek();
    }

    public static synchronized void removeFirst() {
        // pollFirst returns null on an empty queue, so the call then does nothing.
        QUEUE.pollFirst();
    }

    public static synchronized void remove(ActivatePopupInfo info) {
        // Removes by equals, which ActivatePopupInfo does not override, so only the same instance
        // is matched.
        QUEUE.remove(info);
    }

    public static synchronized long getLastShowTime() {
        return lastShowTime;
    }

    public static synchronized void setLastShowTime(long time) {
        lastShowTime = time;
    }
}
