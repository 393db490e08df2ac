// Stand-in for the device's OAID service (the advertising id provider): one random id per install.
package com.xiaomi.onetrack.util.oaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OaidClient {
    private static final OaidClient INSTANCE = new OaidClient();

    private OaidClient() {
    }

    public static OaidClient getInstance() {
        return INSTANCE;
    }

    public synchronized String getOaid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("onetrack_oaid", Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).apply();
        }
        return oaid;
    }
}
