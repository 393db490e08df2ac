package com.xiaomi.onetrack.util;

public class UrlProvider {
    /** Base URL of the analytics and cloud-config server; unset means nothing is sent. */
    public static final String SERVER_URL_PROPERTY = "onetrack.server.url";

    private static final UrlProvider INSTANCE = new UrlProvider();

    private UrlProvider() {
    }

    public static UrlProvider getInstance() {
        return INSTANCE;
    }

    public String getConfigUrl() {
        return url("/config");
    }

    public String getEventUrl() {
        return url("/track");
    }

    // read per call, so the host may change it at any time
    private static String url(String path) {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        return base == null ? null : base + path;
    }
}
