/*
 * Reports the device model string from Android's build info.
 */
package com.xiaomi.onetrack.util;

import android.os.Build;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static String getDeviceInfo() {
        return Build.MODEL;
    }
}
