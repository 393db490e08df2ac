package com.xiaomi.onetrack.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Registered by EventCache for the upload actions; the work leaves the main thread. */
public class IntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread, and posting puts the intent in the same one-thread
        // queue as the cache tasks.
        TaskScheduler.post(new IntentActionTask(this, intent));
    }
}
