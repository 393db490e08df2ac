/*
 * Exercises ServiceConnector, which binds to a service by Intent, turns the binder into an
 * interface, converts it and reports trouble through a ConnectionCallback. Robolectric is set up
 * so that binding the test component delivers the stub at once. A static cache keyed by interface
 * class can supply a service without binding. Each test records callback names in a queue and
 * compares them with the expected sequence, and tearDown empties the shared cache so a stub placed
 * there cannot leak into the next test.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.miui.systemAdSolution.landingPageV2.listener.IDownloadListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectorTest {
    /**
     * A thread-safe queue, because callbacks may fire on the pool thread while the test thread
     * reads them.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final IDownloadListener.Stub stub = new IDownloadListener.Stub() { };
    private Application app;
    private ShadowApplication shadowApp;
    private Intent intent;

    /**
     * convert maps the stub to "converted" and any other service to "other". It throws
     * RemoteException when fail is set, which lets a test drive the error path.
     */
    private class Connector extends ServiceConnector<String, IDownloadListener> {
        boolean fail;

        Connector() {
            super(app, IDownloadListener.class);
            // Each callback appends one tagged string, so a test can assert both which callbacks
            // fired and in what order.
            setListener(new ConnectionCallback() {
                public void onAttachError(Throwable e) { calls.add("attach " + e.getClass().getSimpleName()); }
                public void onBindFailed() { calls.add("bindFailed"); }
                public void onError(Throwable e) { calls.add("error " + e.getMessage()); }
                public void onTimeout() { calls.add("timeout"); }
            });
        }

        @Override
        public String convert(IDownloadListener service) throws RemoteException {
            if (fail) {
                throw new RemoteException("dead");
            }
            return service == stub ? "converted" : "other";
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        shadowApp = shadowOf(app);
        ComponentName name = new ComponentName(app, "MsaService");
        intent = new Intent("mimo.test.BIND").setComponent(name);
        // Any bind to this component gets the stub. With direct calls, onServiceConnected runs
        // inside bindService instead of later on the looper.
        shadowApp.setComponentNameAndServiceForBindService(name, stub);
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    @After
    public void tearDown() {
        ServiceConnector.getCache().clear();
    }

    // execute* refuses the main thread, so each call runs on a pool thread.
    private static String offMain(Callable<String> call) throws Exception {
        // The 10-second bound keeps a hung bind from blocking the test forever; running past it
        // surfaces as a TimeoutException.
        return ThreadPools.BACKGROUND_EXECUTOR.submit(call).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void bindingThatCannotAttachEndsTheWaitAtOnce() throws Exception {
        Connector connector = new Connector();
        // getDeclaredMethod("") fails (blank asInterface name): execute() without a timeout still returns.
        assertNull(offMain(() -> connector.execute(intent)));
        // Only the attach error is reported, with no bind failure or timeout. The connector is not
        // left among the bound connections, and the interface is not cached.
        assertEquals(Arrays.asList("attach NoSuchMethodException"), Arrays.asList(calls.toArray()));
        assertFalse(shadowApp.getBoundServiceConnections().contains(connector));
        assertFalse(ServiceConnector.isCached(IDownloadListener.class));
    }

    @Test
    public void cachedServiceIsConvertedWithoutBindingAndConvertErrorsReachTheListener() throws Exception {
        // Seeding the cache lets execute skip bindService when caching is enabled, which the empty
        // bound-connection list confirms.
        ServiceConnector.getCache().put(IDownloadListener.class, stub);
        Connector connector = new Connector();
        connector.setCacheEnabled(true);
        assertEquals("converted", offMain(() -> connector.execute(intent)));
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());

        Connector failing = new Connector();
        failing.fail = true;
        failing.setCacheEnabled(true);
        // The RemoteException thrown by convert reaches onError with its message, and execute
        // returns null.
        assertNull(offMain(() -> failing.execute(intent)));
        assertEquals(Arrays.asList("error dead"), Arrays.asList(calls.toArray()));
    }

    @Test
    public void refusedBindIgnoresTheCacheWhenDisabledAndMainThreadIsRejected() throws Exception {
        // The cache holds the stub but caching stays off, so the connector still tries to bind,
        // and the unbindable action makes bindService fail.
        ServiceConnector.getCache().put(IDownloadListener.class, stub);
        shadowApp.declareActionUnbindable("mimo.test.BIND");
        Connector connector = new Connector();
        // With a 300 ms limit, the refused bind reports bindFailed alone, with no timeout
        // callback.
        assertNull(offMain(() -> connector.executeWithTimeout(intent, 300)));
        assertEquals(Arrays.asList("bindFailed"), Arrays.asList(calls.toArray()));

        try {
            // Called on the test's main thread, execute throws a RuntimeException whose message is
            // empty.
            connector.execute(intent);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("", expected.getMessage());
        }
    }
}
