/*
 * Tracks the most recently resumed activity through lifecycle callbacks registered on the
 * application held by AppContext. getInstance builds the tracker lazily under double-checked
 * locking and builds a new one whenever AppContext's context is no longer the owner. A pause or
 * destroy clears the reference only if it is still that same activity, so a late pause from an
 * older activity cannot clear a newer one. When AppContext holds something other than an
 * Application, nothing is registered and getCurrentActivity returns null.
 */
package com.miui.zeus.mimo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class ActivityTracker {
    private static volatile ActivityTracker instance;

    /**
     * volatile because the callbacks write it while getCurrentActivity may read it on other
     * threads; weak so the tracker does not hold a finished activity in memory.
     */
    private volatile WeakReference<Activity> current = new WeakReference<>(null);
    // The app whose callbacks feed this tracker; a new app (e.g. per Robolectric test) needs a new tracker.
    private final Context owner = AppContext.getContext();

    private ActivityTracker() {
        Context context = AppContext.getContext();
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    current = new WeakReference<>(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    forget(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    forget(activity);
                }
            });
        }
    }

    public static ActivityTracker getInstance() {
        if (instance == null || instance.owner != AppContext.getContext()) {
            synchronized (ActivityTracker.class) {
                if (instance == null || instance.owner != AppContext.getContext()) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    private void forget(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }

    public Activity getCurrentActivity() {
        return current.get();
    }
}
