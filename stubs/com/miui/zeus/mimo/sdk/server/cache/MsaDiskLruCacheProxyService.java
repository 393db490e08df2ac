// Stand-in for the MSA system app's shared disk LRU cache service: entries live in
// <filesDir>/msa_disk_lru_cache/<key>; restore copies one into <cacheDir>/<key>.
package com.miui.zeus.mimo.sdk.server.cache;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MsaDiskLruCacheProxyService {
    private final Context context;

    public MsaDiskLruCacheProxyService(Context context) {
        this.context = context;
    }

    private File store(String key) {
        return new File(new File(context.getFilesDir(), "msa_disk_lru_cache"), key);
    }

    // 0 restored, 1 no entry, 2 copy failed
    public int restore(String key) {
        File source = store(key);
        if (!source.isFile()) {
            return 1;
        }
        File target = new File(context.getCacheDir(), key);
        try {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    // 0 deleted, 1 absent, 2 failed
    public int delete(String key) {
        File file = store(key);
        if (!file.exists()) {
            return 1;
        }
        return file.delete() ? 0 : 2;
    }
}
