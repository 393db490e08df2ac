package com.xiaomi.onetrack.cache;

import org.json.JSONArray;

import java.util.ArrayList;

/** One read of cached events: their data, row ids, and whether the priority's rows are used up. */
public class QueryResult {
    public final JSONArray data;
    public final int count;
    /**
     * The rows to delete once the data was sent.
     */
    public final ArrayList<Long> ids;
    /**
     * True ends the UploadTrigger loop after this batch.
     */
    public final boolean reachEnd;

    public QueryResult(JSONArray data, int count, ArrayList<Long> ids, boolean reachEnd) {
        this.data = data;
        this.count = count;
        this.ids = ids;
        this.reachEnd = reachEnd;
    }
}
