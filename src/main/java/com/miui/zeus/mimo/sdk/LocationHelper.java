/*
 * Obtains one latitude and longitude fix for a caller, first from the last known location of any
 * enabled provider and, if there is none, by registering for live updates. A single lazily created
 * instance holds the LocationManager and the most recent LocationCallback. requestLocation stores
 * the callback before anything else, and each listener later delivers to whatever callback is
 * stored at that time. The first update from any of the three listeners is posted through
 * ThreadUtils, passed to the callback and followed by removal of all three registrations, so each
 * request yields at most one live result.
 */
package com.miui.zeus.mimo.sdk;

import static mimo_1011.text.cipher.StringCipher.decrypt;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.Iterator;
import java.util.List;

public final class LocationHelper {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile LocationHelper instance = null;

    private LocationManager locationManager;
    private LocationCallback callback;


    /**
     * Three listener objects with the same behaviour exist so each provider can be registered and
     * removed separately; each forwards its fix to postLocation.
     */
    private final LocationListener primaryListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            postLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private final LocationListener secondaryListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            postLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    private final LocationListener tertiaryListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            postLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public interface LocationCallback {
        void onLocation(MimoLocation location);
    }

    private LocationHelper() {
        // The manager may come back null; ensureLocationManager repeats the lookup before each
        // use.
        locationManager = (LocationManager) AppContext.getContext().getSystemService(decrypt(new byte[]{}, ""));
    }

    public static LocationHelper getInstance() {
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null unless a manager is available and at least one of the two permissions is
     * granted. Enabled providers are scanned in the order the manager lists them, and the first
     * non-null cached location wins without being compared with the others for age or accuracy.
     * Any exception is swallowed and also gives null.
     */
    public MimoLocation getLastLocation() {
        try {
            if (!ensureLocationManager()) {
                return null;
            }
            if (!hasPermission(decrypt(new byte[]{}, ""))
                && !hasPermission(decrypt(new byte[]{}, ""))) {
                return null;
            }

            Location bestLocation = null;
            List<String> providers = locationManager.getProviders(true);
            Iterator<String> iterator = providers.iterator();
            String provider;
            while (iterator.hasNext()) {
                provider = iterator.next();
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    bestLocation = location;
                    break;
                }
            }

            if (bestLocation == null) {
                return null;
            }

            return new MimoLocation(bestLocation.getLatitude(), bestLocation.getLongitude());
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Replaces the stored callback, so an earlier request still waiting for an update will have
     * its result delivered to this newer callback. A cached fix is delivered synchronously on the
     * caller's thread; otherwise the callback gets null at once only when no provider could be
     * registered.
     */
    public void requestLocation(final LocationCallback callback) {
        this.callback = callback;
        MimoLocation location = getLastLocation();
        if (location != null) {
            callback.onLocation(location);
            return;
        }
        if (!requestLocationUpdates()) {
            callback.onLocation(null);
        }
    }

    /**
     * Registers each usable provider with a 1000 ms minimum interval and a 100 m minimum distance.
     * The first provider needs either of two permissions, while the other two need only the single
     * permission checked before them. Returns true if at least one registration was made, and
     * false on any exception.
     */
    private boolean requestLocationUpdates() {
        if (!ensureLocationManager()) {
            return false;
        }
        // Clears earlier registrations first so repeated requests do not stack duplicate listeners
        // on the manager.
        removeAllUpdates();

        boolean requested = false;
        try {
            if (locationManager.isProviderEnabled(decrypt(new byte[]{11, 1, 70, 64, 12, 22, 93}, ""))
                && (hasPermission(decrypt(new byte[]{}, ""))
                    || hasPermission(decrypt(new byte[]{}, "")))) {
                locationManager.requestLocationUpdates(decrypt(new byte[]{}, ""), 1000, 100, primaryListener);
                requested = true;
            }
            if (hasPermission(decrypt(new byte[]{}, ""))) {
                if (locationManager.isProviderEnabled(decrypt(new byte[]{}, ""))) {
                    locationManager.requestLocationUpdates(decrypt(new byte[]{}, ""), 1000, 100, secondaryListener);
                    requested = true;
                }
                if (locationManager.isProviderEnabled(decrypt(new byte[]{}, ""))) {
                    locationManager.requestLocationUpdates(decrypt(new byte[]{}, ""), 1000, 100, tertiaryListener);
                    requested = true;
                }
            }
            return requested;
        } catch (Exception e) {

        }
        return false;
    }

    private void removeAllUpdates() {
        if (locationManager == null) {
            return;
        }
        removeListener(primaryListener);
        removeListener(secondaryListener);
        removeListener(tertiaryListener);
    }

    private boolean ensureLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) AppContext.getContext().getSystemService(decrypt(new byte[]{}, ""));
        }
        return locationManager != null;
    }

    /**
     * Exceptions from removeUpdates are ignored so that removing one listener never stops the
     * others from being removed.
     */
    private void removeListener(LocationListener listener) {
        try {
            if (locationManager != null && listener != null) {
                // remove listener from location manager
                locationManager.removeUpdates(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs delivery through ThreadUtils.post instead of on the listener's thread. After
     * delivering, all registrations are removed whether or not a callback was set, which ends live
     * updates after the first fix.
     */
    private void postLocation(final Location location) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // A null location is passed on as null instead of being wrapped.
                    if (location == null) {
                        callback.onLocation(null);
                    } else {
                        callback.onLocation(new MimoLocation(location.getLatitude(),
                                location.getLongitude()));
                    }
                }
                removeAllUpdates();
            }
        });
    }

    /**
     * Compares against PERMISSION_GRANTED, so any other result counts as not granted.
     */
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(AppContext.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
