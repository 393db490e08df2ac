package com.miui.zeus.mimo.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    // Cached, never single-threaded: the popup loop and ServiceConnector each hold a thread while needing another.
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();

    private ThreadPools() {
    }
}
