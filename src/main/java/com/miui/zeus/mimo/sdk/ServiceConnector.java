/*
 * Binds to an Android service, turns its binder into a typed interface proxy and hands a value
 * computed from that proxy back to a blocked caller. The FutureTask base serves only as a one-shot
 * handoff: executeWithTimeout calls bindService and waits in get(), while onServiceConnected moves
 * to the background executor, builds the proxy by reflection in attachBinder, runs the subclass's
 * convert, completes the future with set and then unbinds. When caching is on, proxies go into a
 * static map shared by every instance and keyed by interface class. Later calls use a cached proxy
 * directly without binding, and a binder death removes the entry. Callers must not be on the main
 * looper, and each instance's future completes only once.
 */
package com.miui.zeus.mimo.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mimo_1011.text.cipher.StringCipher;

public abstract class ServiceConnector<T, S extends IInterface> extends FutureTask<T>
        implements ServiceConnection {
    private static final String TAG = StringCipher.decode(new byte[]{}, "");

    private Context context;
    private Class<S> serviceClass;
    private ConnectionCallback listener;

    /**
     * service is filled from the cache or by attachBinder. result keeps the value produced on the
     * bind path so getResult can read it later.
     */
    private S service;
    private T result;

    private long startTime;
    /**
     * Milliseconds to keep the service bound after the result is delivered; 0 or less unbinds at
     * once. It does not limit how long executeWithTimeout waits.
     */
    private int timeout;
    private boolean cacheEnabled;

    /**
     * Static, so every instance and subclass shares it. It is written on the background executor
     * and from binder death callbacks, and read on caller threads. A ConcurrentHashMap rejects
     * null values, so caching a null proxy throws inside attachBinder and is reported as an attach
     * error.
     */
    private static final Map<Class, IInterface> CACHE = new ConcurrentHashMap<>();


    /**
     * serviceClass must be non-null; it is dereferenced for the debug log before any binding
     * happens.
     */
    public ServiceConnector(Context context, Class<S> serviceClass) {
        // The callable is never run; the result is delivered through set() once the service connects.
        super(() -> (T) throwIllegal());
        this.context = context;
        this.serviceClass = serviceClass;

        Logger.debug(StringCipher.decode(new byte[]{}, ""), StringCipher.decode(new byte[]{}, "")
                + serviceClass.getPackage().toString()
                + serviceClass);
    }

    /**
     * Runs on the calling thread when a cached proxy is used, and on a background executor thread
     * after a fresh bind. An exception here is passed to onError and yields a null result.
     */
    public abstract T convert(S service) throws RemoteException;

    /**
     * onAttachError comes from attachBinder, onBindFailed when bindService returns false, and
     * onTimeout from an expired get. onError covers other wait failures and convert failures.
     */
    public interface ConnectionCallback {
        void onAttachError(Throwable e);

        void onBindFailed();

        void onError(Throwable e);

        void onTimeout();
    }

    public ServiceConnector setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        return this;
    }

    public ServiceConnector setListener(ConnectionCallback callback) {
        this.listener = callback;
        return this;
    }

    public ServiceConnector setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Reports whether any instance has cached this class, whatever this caller's own cacheEnabled
     * setting is.
     */
    public static boolean isCached(Class serviceClass) {
        return CACHE.containsKey(serviceClass);
    }

    /**
     * Returns null when caching is off for this instance or nothing is stored, which makes
     * executeWithTimeout bind.
     */
    private S getCachedService() {
        S service = null;
        if (cacheEnabled) {
            service = (S) CACHE.get(serviceClass);
            if (service != null) {
                Logger.debug(TAG, StringCipher.decode(new byte[]{}, "")
                        + serviceClass
                        + StringCipher.decode(new byte[]{}, "")
                        + service
                        + StringCipher.decode(new byte[]{}, ""));
            }
        }

        return service;
    }

    /**
     * Finds a class named after the interface's canonical name plus a fixed suffix, and calls its
     * static method that takes an IBinder to build the proxy. Any failure, including linkToDeath
     * failing on a binder that has already died, goes to onAttachError and returns false.
     */
    private boolean attachBinder(IBinder binder) {
        Exception exception;
        try {
            Logger.debug(TAG, serviceClass.getCanonicalName());
            Class stubClass = Class
                    .forName(serviceClass.getCanonicalName() + StringCipher.decode(new byte[]{}, ""));

            @SuppressWarnings("unchecked") Method method =
                    stubClass.getDeclaredMethod(StringCipher.decode(new byte[]{}, ""), IBinder.class);

            service = (S) (method.invoke(null, binder));
            Logger.debug(TAG, StringCipher.decode(new byte[]{}, "")
                    + serviceClass
                    + StringCipher.decode(new byte[]{}, "")
                    + binder
                    + StringCipher.decode(new byte[]{}, ""));
            // Runs after service is assigned, so the cache stores the new proxy.
            cacheBinder(binder);
            return true;
        } catch (Exception e) {
            exception = e;
        }

        Logger.e(TAG, StringCipher.decode(new byte[]{}, "") + serviceClass, exception);
        if (listener != null) {
            listener.onAttachError(exception);
        }

        return false;
    }

    private void cacheBinder(IBinder binder) throws RemoteException {
        if (cacheEnabled) {
            // When the remote process dies, this drops the class's entry, so the next call binds
            // again instead of using a dead proxy.
            binder.linkToDeath(() -> {
                Logger.warn(StringCipher.decode(new byte[]{}, ""),
                        StringCipher.decode(new byte[]{}, "")
                                + serviceClass
                                + StringCipher.decode(new byte[]{}, "")
                                + service
                                + StringCipher.decode(new byte[]{}, "")
                );
                CACHE.remove(serviceClass);
            }, 0);

            Logger.debug(TAG, StringCipher.decode(new byte[]{}, "")
                    + serviceClass
                    + StringCipher.decode(new byte[]{}, "")
                    + service
                    + StringCipher.decode(new byte[]{}, ""));
            CACHE.put(serviceClass, service);
        }
    }

    /**
     * Returns the live shared map, not a copy; changes made through it affect every instance.
     */
    public static Map getCache() {
        return CACHE;
    }

    /**
     * Timeout 0 means get() waits with no limit.
     */
    public T execute(Intent intent) {
        return executeWithTimeout(intent, 0);
    }

    public T executeWithTimeout(Intent intent, long timeoutMills) {
        // Blocking the main thread on get() would also hold up the binding callbacks, so this is
        // refused with an exception.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException(StringCipher.decode(new byte[]{}, ""));
        }
        startTime = System.currentTimeMillis();
        service = getCachedService();
        if (service == null) {
            if (context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                try {
                    // The future can be completed only by set. Once done, a later bind through the
                    // same instance returns the first result at once. Example: with timeoutMills
                    // 3000, the wait ends after at most 3000 ms.
                    return timeoutMills <= 0 ? get()
                            : get(timeoutMills, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Logger.e(TAG, StringCipher.decode(new byte[]{}, "")
                            + serviceClass
                            + StringCipher.decode(new byte[]{}, ""), e);
                    if (listener != null) {
                        listener.onTimeout();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, StringCipher.decode(new byte[]{}, "") + serviceClass, e);
                    if (listener != null) {
                        listener.onError(e);
                    }
                }

            } else {
                Logger.e(TAG, StringCipher.decode(new byte[]{}, "") + serviceClass);
                if (listener != null) {
                    listener.onBindFailed();
                }
            }
        } else {
            // A cached proxy is converted right here on the caller's thread, with no binding.
            return handleService(service);
        }
        // Reached after a timeout, a wait error or a failed bind; the listener has already been
        // told.
        return null;
    }

    /**
     * startTime set in executeWithTimeout makes the logged time cover the whole call, binding
     * included.
     */
    private T handleService(S service) {
        T result = null;
        try {
            result = convert(service);
        } catch (Exception e) {
            Logger.e(TAG, StringCipher.decode(new byte[]{}, "") + serviceClass, e);
            if (listener != null) {
                listener.onError(e);
            }
        }
        Logger.debug(TAG, StringCipher.decode(new byte[]{}, "")
                + serviceClass
                + StringCipher.decode(new byte[]{}, "")
                + (System.currentTimeMillis() - startTime)
                + StringCipher.decode(new byte[]{}, ""));
        return result;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Doing the work on the background executor keeps attach, convert and unbind off the
        // thread that delivers this callback.
        NamedRunnable task = new NamedRunnable(TAG,
                StringCipher.decode(new byte[]{}, "")) {
            @Override
            public void execute() {
                if (attachBinder(binder)) {
                    result = handleService(service);
                    set(result);
                    unbindFrom();
                } else {
                    // Unbinds on failure too, so a failed attach does not leave the service bound.
                    unbindFrom();
                    // Ends the wait in get(): without a timeout it would block forever.
                    set(null);
                }
            }
        };
        ThreadPools.BACKGROUND_EXECUTOR.execute(task);
    }

    private void unbindFrom() {
        NamedRunnable unbind = new NamedRunnable(TAG,
                StringCipher.decode(new byte[]{}, "")) {
            @Override
            public void execute() {
                context.unbindService(ServiceConnector.this);
                Logger.debug(StringCipher.decode(new byte[]{}, ""),
                        StringCipher.decode(new byte[]{}, "")
                                + serviceClass
                                + StringCipher.decode(new byte[]{}, "")
                                + service
                                + StringCipher.decode(new byte[]{}, ""));
            }
        };
        // Example: with timeout 5000, the unbind is posted to run 5 s later on ThreadUtils'
        // handler; otherwise it runs at once on the current background thread.
        if (timeout > 0) {
            ThreadUtils.getHandler().postDelayed(unbind, timeout);
        } else {
            unbind.run();
        }
    }

    /**
     * Left empty; cache entries are removed only by the death recipient set in cacheBinder.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * These static helpers reach private state and methods from outside the instance. storeResult
     * returns the value it assigns.
     */
    public static Object storeResult(ServiceConnector connector, Object o) {
        return connector.result = o;
    }

    public static Object getResult(ServiceConnector connector) {
        return connector.result;
    }

    /**
     * Completes the future and releases any thread waiting in get(); once the future is done,
     * later calls have no effect.
     */
    public static void setResult(ServiceConnector connector, Object o) {
        connector.set(o);
    }

    /**
     * Body of the callable given to FutureTask; it runs only if run() is invoked, which nothing
     * here does.
     */
    static Object throwIllegal() throws Exception {
        throw new IllegalStateException(StringCipher.decode(new byte[]{}, ""));
    }

    public static Class getServiceClass(ServiceConnector connector) {
        return connector.serviceClass;
    }

    public static Context getContext(ServiceConnector connector) {
        return connector.context;
    }

    public static void unbindFrom(ServiceConnector connector) {
        connector.unbindFrom();
    }

    public static boolean attachBinder(ServiceConnector connector, IBinder binder) {
        return connector.attachBinder(binder);
    }

    public static IInterface getService(ServiceConnector connector) {
        return connector.service;
    }

    public static Object convertService(ServiceConnector connector, IInterface o) {
        return connector.handleService(o);
    }
}
