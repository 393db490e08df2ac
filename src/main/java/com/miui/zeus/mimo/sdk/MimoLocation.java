/*
 * An immutable latitude and longitude pair, set once in the constructor.
 */
package com.miui.zeus.mimo.sdk;

public class MimoLocation {
    public final double latitude;
    public final double longitude;

    public MimoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
