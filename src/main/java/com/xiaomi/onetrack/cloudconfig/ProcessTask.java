package com.xiaomi.onetrack.cloudconfig;

import org.json.JSONObject;

import java.util.ArrayList;

/** A pushed config answer: no events were asked for. */
final class ProcessTask implements Runnable {
    private final ConfigManager manager;
    private final JSONObject response;

    ProcessTask(ConfigManager manager, JSONObject response) {
        this.manager = manager;
        this.response = response;
    }

    @Override
    public void run() {
        // the list must be mutable: applyItems may remove from it
        ConfigManager.handleResponse(response.toString(), new ArrayList<>());
    }
}
