/*
 * Form-encodes a string as UTF-8 and maps null to an empty string. Spaces become '+', e.g. "a b"
 * gives "a+b".
 */
package com.miui.zeus.mimo.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
            return s;
        }
    }
}
