/*
 * Sends form-encoded POSTs through HttpURLConnection and reduces every outcome to a string or
 * null. A 200 answer gives its body; a null URL, any other status or any exception gives null.
 * accept sends one string as the form field data to the event URL.
 */
package com.xiaomi.onetrack.net;

import com.xiaomi.onetrack.util.IoUtils;
import com.xiaomi.onetrack.util.Logger;
import com.xiaomi.onetrack.util.UrlProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public final class TrackFilter {
    private static final String TAG = "TrackFilter";
    private static final int TIMEOUT_MS = 10000;

    private TrackFilter() {
    }

    /** Form POST; the body on HTTP 200, else null. */
    public static String post(String url, Map<String, String> params, boolean encode) {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent empty, e.g. a=&b=2.
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (form.length() > 0) {
                    form.append('&');
                }
                // With encode set, URLEncoder turns "a b&c" into a+b%26c; without it, names and
                // values are joined raw.
                form.append(encode ? URLEncoder.encode(entry.getKey(), "UTF-8") : entry.getKey())
                        .append('=')
                        .append(encode ? URLEncoder.encode(value, "UTF-8") : value);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read time out after 10 seconds.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200, even another 2xx, returns null and is only logged.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "HTTP " + conn.getResponseCode() + " from " + url);
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                body.write(chunk, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Logger.error(TAG, "post to " + url + " failed", e);
            return null;
        } finally {
            // Runs on every path: the stream is closed if opened and the connection is released.
            IoUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** True once the server took the data, so its row may go. */
    public static boolean accept(String data) {
        // Any HTTP 200 counts as taken, even with an empty body.
        return post(UrlProvider.getInstance().getEventUrl(), Collections.singletonMap("data", data), true) != null;
    }
}
