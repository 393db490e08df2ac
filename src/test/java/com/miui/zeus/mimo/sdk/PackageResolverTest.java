/*
 * Checks PackageResolver: resolvePackageName returns an empty string for the test application, and
 * getPackageInfo returns info for an installed package or null for an unknown one instead of
 * throwing.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageResolverTest {
    @Test
    public void resolvesTheBlankPrimaryPackage() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag's class name is blank, so the fallback is never taken.
        assertEquals("", PackageResolver.resolvePackageName(app));
        assertNotNull(PackageResolver.getPackageInfo(app, app.getPackageName(), 0));
        assertNull(PackageResolver.getPackageInfo(app, "no.such.pkg", 0));
    }
}
