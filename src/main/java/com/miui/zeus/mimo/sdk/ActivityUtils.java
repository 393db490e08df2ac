/*
 * Static checks on whether an activity, or the activity behind a view's context, is still usable.
 * isDetached unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
 * wrapper; a view with no activity behind it counts as attached.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static boolean isInvalid(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Unlike isInvalid, this needs a non-null activity.
     */
    public static boolean isDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    /** True when the view is gone or its hosting activity is; window attachment is not asked. */
    public static boolean isDetached(View view) {
        if (view == null) {
            return true;
        }
        Context context = view.getContext();
        // Stops at the first Activity, since an Activity is itself a ContextWrapper and must not
        // be unwrapped further.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && isInvalid((Activity) context);
    }
}
