/*
 * Tests static helpers in SocketTouch: device checks, a random UUID and int, the package signature
 * digest, a device key cut from an MD5, a timestamp shifted by a stored difference, and amount
 * formatting. The device checks all report false here. The signature test plants a signature and
 * version code in Robolectric's package record before reading them back. The timestamp test stores
 * a difftime value in the gamecenter_sdk preferences and shows it being subtracted.
 */
package com.xiaomi.gamecenter.sdk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.miui.zeus.mimo.sdk.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocketTouchTest {
    @Test
    public void deviceAndSignatureHelpers() {
        Application app = RuntimeEnvironment.getApplication();
        // The MIUI version property's name is blank, so it reads as 0: not MIUI, no pad, no XSpace.
        assertFalse(SocketTouch.isMiui(app));
        assertFalse(SocketTouch.isPad(app));
        assertFalse(SocketTouch.supportsXSpace(app));
        assertFalse(SocketTouch.isInXSpace(app));

        String uuid = SocketTouch.generateUuid();
        // The result is 32 lowercase hex digits, and two calls give different values.
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertNotEquals(uuid, SocketTouch.generateUuid());

        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Set on the mutable package info so getPackageSignatureInfo sees it. The result pairs the
        // digest with versionCode as a string.
        info.signatures = new Signature[]{new Signature("0102")};
        info.versionCode = 7;
        // sha1hex(md5(sha1hex(signature)))
        assertArrayEquals(new String[]{"bcf8966bc164bd771f8fdccdc64caa0d870d2ba2", "7"},
                SocketTouch.getPackageSignatureInfo(app, app.getPackageName()));
        // An unknown package gives null instead of throwing.
        assertNull(SocketTouch.getPackageSignatureInfo(app, "no.such.pkg"));
    }

    @Test
    public void deviceKeyIsASliceOfTheMd5FollowedByWhereItWasCut() {
        assertTrue(isSlice(SocketTouch.buildDeviceKey("a", "b"), "dbf08e00b01fd58a4a5967753b43784f"));
        assertTrue(isSlice(SocketTouch.buildDeviceKey(null, ""), "b14a7b8059d9c055954c92674ce60032"));
        // With bound 1, the value returned is 1.
        assertEquals(1, SocketTouch.randomInt(1));
    }

    private static boolean isSlice(String key, String md5) {
        // Accepts a key made of md5.substring(i, i + j) followed by i + "." + j, for a start of 1
        // to 20 and a length that keeps the slice within the 32 digits. For example, i = 2 and j =
        // 3 means characters 2 to 4 followed by "2.3".
        for (int i = 1; i <= 20; i++) {
            for (int j = 1; i + j <= 32; j++) {
                if (key.equals(md5.substring(i, i + j) + i + "." + j)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void timestampFormatsAndDigest() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        long before = System.currentTimeMillis();
        // With no stored difference, the reading lies between the clock values before and after
        // the call, so it is the plain current time in ms.
        long now = Long.parseLong(SocketTouch.currentTimestamp());
        assertTrue(now >= before && now <= System.currentTimeMillis());
        // commit writes synchronously, so the next call sees difftime 100000 and returns a time
        // 100000 ms earlier.
        app.getSharedPreferences("gamecenter_sdk", Context.MODE_PRIVATE).edit().putString("difftime", "100000").commit();
        long shifted = Long.parseLong(SocketTouch.currentTimestamp());
        assertTrue(shifted <= System.currentTimeMillis() - 100000 && shifted >= before - 100000);

        // A whole amount of cents prints without decimals, so 1200 becomes "12".
        assertEquals("12", SocketTouch.formatCents(1200));
        // The format for amounts with cents is blank.
        assertEquals("", SocketTouch.formatCents(1234));
        // "abc" gives a fixed 16-character result, and null gives an empty string instead of
        // throwing.
        assertEquals("qZk-NkcGgWq6PiVx", SocketTouch.sha1Short("abc"));
        assertEquals("", SocketTouch.sha1Short(null));
    }
}
