/*
 * Checks LocationHelper on Robolectric with location permissions granted and a GPS fix planted in
 * the shadow LocationManager; both getLastLocation and requestLocation yield null. The callback
 * result goes into a one-element array so the lambda can write to it. The array is seeded with a
 * non-null MimoLocation, so the final assertNull proves the callback ran synchronously with null.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    @Test
    public void aKnownFixIsNeverReadBecauseTheServiceNameIsBlank() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        // The granted permissions and the planted fix at 39.9, 116.4 mean the nulls below do not
        // come from missing test setup.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // getSystemService("") is null, so there is no manager to ask and the callback gets null at once.
        assertNull(LocationHelper.getInstance().getLastLocation());
        MimoLocation[] got = {new MimoLocation(0, 0)};
        LocationHelper.getInstance().requestLocation(location -> got[0] = location);
        assertNull(got[0]);
    }
}
