/*
 * Runnable that reacts to a received Intent. When the action equals either of two decoded action
 * names, it logs, asks UploadTrigger for an upload with a priority chosen from the action and
 * false as the second argument, then makes UploadScheduler flush at once. Any other action does
 * nothing.
 */
package com.xiaomi.onetrack.cache;

import android.content.Intent;

import com.xiaomi.onetrack.storage.upload.UploadScheduler;
import com.xiaomi.onetrack.util.Logger;
import mimo_1011.text.cipher.StringCipher;

public class IntentActionTask implements Runnable {
    public final IntentReceiver owner;
    public final Intent intent;

    public IntentActionTask(IntentReceiver owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public void run() {
        String action = this.intent.getAction();
        if (action.equals(StringCipher.decode(new byte[]{}, ""))
                || action.equals(StringCipher.decode(new byte[]{}, ""))) {

            Logger.debug(StringCipher.decode(new byte[]{}, ""),
                    StringCipher.decode(new byte[]{}, ""));

            // upload priority 0 for the matching action, 2 for the other one
            int priority = action.equals(StringCipher.decode(new byte[]{}, ""))
                    ? 0
                    : 2;

            UploadTrigger.getInstance().trigger(priority, false);
            UploadScheduler.getInstance().flushNow();
        }
    }
}
