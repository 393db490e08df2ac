/*
 * Asks the system IAppLaunchService to open an app by package and deeplink, in two ways. launch
 * binds through a ServiceConnector on the background pool, with the connector's cache turned on,
 * and reports back on the main thread. launchApp calls synchronously and reads only from
 * ServiceConnector's cache, returning false when nothing is cached there.
 */
package com.miui.zeus.mimo.sdk.action;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.miui.systemAdSolution.IAppLaunchService;
import com.miui.zeus.mimo.sdk.Logger;
import com.miui.zeus.mimo.sdk.PackageResolver;
import com.miui.zeus.mimo.sdk.ServiceConnector;
import com.miui.zeus.mimo.sdk.ThreadPools;
import com.miui.zeus.mimo.sdk.ThreadUtils;

// Launches an app through the system launch service (MSA), which can open apps the SDK may not.
public class RemoteInstallProxy {
    private static final String TAG = "RemoteInstallProxy";
    /**
     * Bounds the bind-and-call in launch, in milliseconds.
     */
    private static final long TIMEOUT_MS = 3000L;

    private final Context context;

    public RemoteInstallProxy(Context context) {
        this.context = context;
    }

    public interface LaunchCallback {
        void onResult(boolean success);

        void onError(Exception e);
    }

    public void launch(final String validationInfo, final String packageName, final String deeplink,
                       final LaunchCallback callback) {
        // Runs on the pool because the connector blocks while it binds and waits for the answer.
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Boolean result = null;
                Exception error = null;
                try {
                    ServiceConnector<Boolean, IAppLaunchService> connector =
                            new ServiceConnector<Boolean, IAppLaunchService>(context, IAppLaunchService.class) {
                                @Override
                                public Boolean convert(IAppLaunchService service) throws RemoteException {
                                    return service.launchApp(validationInfo, packageName, deeplink);
                                }
                            };
                    connector.setCacheEnabled(true);
                    Intent intent = new Intent(IAppLaunchService.class.getName());
                    // Makes the intent explicit by package, as Android requires for binding a
                    // service.
                    intent.setPackage(PackageResolver.resolvePackageName(context));
                    // With a timeout: a service that never connects would otherwise wait forever.
                    result = connector.executeWithTimeout(intent, TIMEOUT_MS);
                } catch (Exception e) {
                    error = e;
                }
                // A null result counts as false, so onResult(false) covers any call that gave no
                // answer without throwing.
                final boolean success = Boolean.TRUE.equals(result);
                final Exception failure = error;
                // The callback always runs on the main thread and gets exactly one of onError or
                // onResult.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onResult(success);
                        }
                    }
                });
            }
        });
    }

    // Called on the main thread, where ServiceConnector cannot bind: only an already cached service is used.
    public boolean launchApp(String launchInfo, String packageName, String deeplink) {
        if (!ServiceConnector.isCached(IAppLaunchService.class)) {
            return false;
        }
        try {
            // The cache is keyed by the interface class. A missing entry gives false rather than
            // starting a bind.
            IAppLaunchService service = (IAppLaunchService) ServiceConnector.getCache().get(IAppLaunchService.class);
            return service != null && service.launchApp(launchInfo, packageName, deeplink);
        } catch (RemoteException e) {
            // A remote failure is logged and reported as not launched.
            Logger.e(TAG, "launchApp failed", e);
            return false;
        }
    }
}
