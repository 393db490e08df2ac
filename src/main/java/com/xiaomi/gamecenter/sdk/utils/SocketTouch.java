/*
 * Collects small device and app helpers: reading a version number from system properties and
 * deriving the pad, tablet, XSpace and MIUI checks from it, hashing a package signature, building
 * randomly sliced MD5 keys, and formatting times, prices and short SHA-1 strings. Every method
 * first calls PatchProxy.proxy with its own integer id and returns the proxy's result when
 * isSupported is set, so the body below it runs only when no patch answers. The version checks
 * share the static cachedMiuiVersion, which getMiuiVersion fills lazily on first use. isPad relies
 * on isPadVersion and isTablet, and isInXSpace relies on supportsXSpace before any reflection.
 */
package com.xiaomi.gamecenter.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.gamecenter.sdk.basetool.SdkPreferences;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

public class SocketTouch {
    /**
     * Thresholds compared with getMiuiVersion: isPadVersion needs at least 4 and supportsXSpace
     * needs at least 6.
     */
    private static final int MIN_PAD_MIUI_VERSION = 4;
    private static final int MIN_XSPACE_MIUI_VERSION = 6;
    /**
     * Handed to every PatchProxy.proxy call below, together with each method's integer id.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    // -1 until the system property has been read
    private static int cachedMiuiVersion = -1;

    private static boolean isPadVersion(Context context) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 1945, new Class[]{Context.class}, boolean.class);
        if (patchProxyResult.isSupported) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        // Any cached version of 4 or higher passes, while the -1 failure value and the 0 default
        // both fail.
        return getMiuiVersion() >= MIN_PAD_MIUI_VERSION;
    }

    public static boolean isPad(Context context) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 1944, new Class[]{Context.class}, boolean.class);
        if (patchProxyResult.isSupported) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        // Both checks must hold, and the && skips the reflective isTablet lookup when the version
        // is too low.
        return isPadVersion(context) && isTablet();
    }

    public static boolean isTablet() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 1951, new Class[0], boolean.class);
        if (patchProxyResult.isSupported) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        try {
            // Any failure to load the class, find a public IS_TABLET field or cast its value to
            // Boolean ends in the catch and returns false.
            Class<?> clazz = Class.forName("");
            return ((Boolean) clazz.getField("IS_TABLET").get(clazz)).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMiui(Context context) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 1948, new Class[]{Context.class}, boolean.class);
        if (patchProxyResult.isSupported) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        // This is positive only when a version was parsed, so -1 after a failed read and 0 from
        // the property's default both give false.
        return getMiuiVersion() > 0;
    }

    public static boolean supportsXSpace(Context context) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 1946, new Class[]{Context.class}, boolean.class);
        if (patchProxyResult.isSupported) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        // For example, a cached version of 5 gives false here, although isPadVersion would accept
        // it.
        if (getMiuiVersion() >= MIN_XSPACE_MIUI_VERSION) {
            return true;
        }
        return false;
    }

    public static boolean isInXSpace(Context context) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context}, null, changeQuickRedirect, true, 1947, new Class[]{Context.class}, boolean.class);
        if (patchProxyResult.isSupported) {
            return ((Boolean) patchProxyResult.result).booleanValue();
        }
        // Reflection is tried only on versions that pass supportsXSpace, and lower versions go
        // straight to false.
        if (supportsXSpace(context)) {
            try {
                // Asks a reflectively invoked static method whether this process's own uid belongs
                // to the space. A missing class or method, any Throwable, or a non-Boolean result
                // all fall through to false.
                int uid = Process.myUid();
                Class clazz = Class.forName("miui.securityspace.XSpaceUserHandle");
                Object result = clazz.getMethod("isUidBelongtoXSpace", int.class).invoke(clazz, uid);
                if ((result instanceof Boolean)) {
                    return ((Boolean) result).booleanValue();
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    private static String getSystemProperty(String key) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{key}, null, changeQuickRedirect, true, 1950, new Class[]{String.class}, String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        String value = "";
        try {
            // Uses the one-argument get, so the result is whatever that method returns for the
            // key. On any reflective failure the empty initial value is kept.
            value = (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
        }
        return value;
    }

    private static int getMiuiVersion() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 1949, new Class[0], Integer.TYPE);
        if (patchProxyResult.isSupported) {
            return ((Integer) patchProxyResult.result).intValue();
        }
        // A negative value means the property is unread or the read failed, so a failed parse
        // leaves -1 and the read is retried on the next call. Once a non-negative number is
        // stored, it is reused for as long as the class stays loaded.
        if (cachedMiuiVersion < 0) {
            try {
                Class clazz = Class.forName("android.os.SystemProperties");
                // The two-argument get supplies "0" as the default, so an absent property parses
                // to 0 and is cached. A non-numeric value throws NumberFormatException, which the
                // catch absorbs.
                cachedMiuiVersion = Integer.parseInt((String) clazz.getMethod("get", String.class, String.class).invoke(clazz, "", "0"));
            } catch (Exception e) {
            }
        }
        return cachedMiuiVersion;
    }

    public static String generateUuid() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 1940, new Class[0], String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        // Hashes the text form of a random UUID in the platform default charset, so each call
        // gives a fresh, unrelated value.
        return MD5.getMD5Hex(UUID.randomUUID().toString().getBytes());
    }

    public static String[] getPackageSignatureInfo(Context context, String packageName) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{context, packageName}, null, changeQuickRedirect, true, 1937, new Class[]{Context.class, String.class}, String[].class);
        if (patchProxyResult.isSupported) {
            return (String[]) patchProxyResult.result;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // GET_SIGNATURES is what fills packageInfo.signatures, which is read at index 0 below.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                // Index 0 holds the hashBytes digest of the first signature, and index 1 holds
                // versionCode as decimal text, such as "12".
                return new String[]{hashBytes(packageInfo.signatures[0].toByteArray()), "" + packageInfo.versionCode};
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when the package is not installed or getPackageInfo gave null, so callers must
        // handle a null array.
        return null;
    }

    private static String hashBytes(byte[] bytes) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{bytes}, null, changeQuickRedirect, true, 1938, new Class[]{byte[].class}, String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        // Null input returns null before any hashing.
        if (bytes == null) {
            return null;
        }
        // Hashes in two passes. The string form of the first result is encoded as UTF-8, reduced
        // to MD5 bytes and passed through HmacSHA1Encryption.encrypt again, and the string form of
        // that second result is returned.
        String hash = HmacSHA1Encryption.encrypt(bytes).toString();
        try {
            return HmacSHA1Encryption.encrypt(MD5.getMD5Bytes(hash.getBytes("UTF-8"))).toString();
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    public static String buildDeviceKey(String first, String second) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{first, second}, null, changeQuickRedirect, true, 1941, new Class[]{String.class, String.class}, String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        // Null or empty parts become empty strings, so a null first and an "x" second hash the
        // text "_x".
        if (TextUtils.isEmpty(first)) {
            first = "";
        }
        if (TextUtils.isEmpty(second)) {
            second = "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append("_");
        builder.append(second);
        String md5 = MD5.getMD5Hex(builder.toString().getBytes());
        // randomInt returns 1..bound inclusive, so start is 1..20 and length is 1..(md5.length() -
        // start), which means start + length never passes the end of md5. md5 must be longer than
        // start, or randomInt gets a non-positive bound and throws. For example, with a
        // 32-character md5 and a start of 5, length is 1..27.
        int start = randomInt(20);
        int length = randomInt(md5.length() - start);
        String slice = md5.substring(start, start + length);
        String cut = start + "." + length;
        // The offset and length follow the slice, so a start of 5, a length of 3 and a slice of
        // "abc" give "abc5.3".
        return "" + slice + "" + cut;
    }

    public static int randomInt(int bound) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{new Integer(bound)}, null, changeQuickRedirect, true, 1942, new Class[]{Integer.TYPE}, Integer.TYPE);
        if (patchProxyResult.isSupported) {
            return ((Integer) patchProxyResult.result).intValue();
        }
        // Creates a new Random on each call. Shifting nextInt's 0..bound-1 up by one gives
        // 1..bound, so a bound of 20 yields 1 to 20, and a bound of zero or less makes nextInt
        // throw IllegalArgumentException.
        Random random = new Random();
        return 1 + random.nextInt(bound);
    }

    public static String currentTimestamp() {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 1939, new Class[0], String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        // difftime is a stored millisecond offset subtracted from the local clock. With no stored
        // value, the raw local time is returned.
        String diffTime = SdkPreferences.getInstance().getString("difftime");
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        if (!TextUtils.isEmpty(diffTime)) {
            // Long.valueOf is not guarded, so a non-numeric stored value throws
            // NumberFormatException to the caller. For example, now = 1000000 and difftime "250"
            // give "999750", while a negative offset moves the result forward.
            Long diff = Long.valueOf(diffTime);
            return String.valueOf(now - diff.longValue());
        }
        return String.valueOf(now);
    }

    public static String formatCents(long cents) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{new Long(cents)}, null, changeQuickRedirect, true, 1943, new Class[]{Long.TYPE}, String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        // Integer division drops the fraction, so 1250 cents gives "12" here.
        String units = String.valueOf(cents / 100L);
        // Whole amounts return units, so 1200 becomes "12". Otherwise the value cents / 100.0
        // (1250 becomes 12.5) goes through String.format with the given pattern, and negative
        // remainders such as -150 also take that path.
        if (cents % 100.0D != 0.0D) {
            return String.format("", cents / 100.0D);
        }
        return units;
    }

    public static String sha1Short(String input) {
        PatchProxyResult patchProxyResult = PatchProxy.proxy(new Object[]{input}, null, changeQuickRedirect, true, 1952, new Class[]{String.class}, String.class);
        if (patchProxyResult.isSupported) {
            return (String) patchProxyResult.result;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            // SHA-1 yields 20 bytes, which URL-safe Base64 turns into 28 characters including
            // padding. The first 16 characters are therefore always present and cover the first 12
            // digest bytes. Input bytes use the platform default charset.
            return Base64.encodeToString(digest.digest(input.getBytes()), Base64.URL_SAFE).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
        }
        // Reached on any failure, including a null input, whose getBytes call throws inside the
        // try.
        return "";
    }
}
