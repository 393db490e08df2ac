package com.miui.zeus.mimo.sdk;

import static mimo_1011.text.cipher.StringCipher.decrypt;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

/**
 * Package name resolver
 */
public class PackageResolver {
    public static final String primaryPackage = decrypt(new byte[]{}, "");

    public static final String fallbackPackage = decrypt(new byte[]{}, "");

    private PackageResolver() {
    }

    /**
     * Resolve the current package name based on availability and feature flags
     */
    public static String resolvePackageName(Context context) {
        // Check if fallback package is enabled and installed
        if (isFeatureEnabled()
                && isPackageInstalled(context, fallbackPackage)) {
            return fallbackPackage;
        }

        // Default to primary package
        return primaryPackage;
    }

    /**
     * Check if a package is installed on the device
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName, 0);
        return info != null && info.applicationInfo != null;
    }

    public static PackageInfo getPackageInfo(Context context, String pkgName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(pkgName, flags);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Check if the fallback package feature is enabled, read from a static boolean field looked up by reflection
     */
    private static boolean isFeatureEnabled() {
        try {
            Class<?> buildConfigClass = Class.forName(decrypt(new byte[]{}, ""));
            Field field = buildConfigClass.getField(decrypt(new byte[]{}, ""));
            Object value = field.get(null);
            return value instanceof Boolean && (Boolean) value;
        } catch (Exception e) {
            return false;
        }
    }
}
