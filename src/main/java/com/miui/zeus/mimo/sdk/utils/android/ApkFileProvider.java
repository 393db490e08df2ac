/*
 * A ContentProvider that only serves files. getUri turns a downloaded APK into a content URI under
 * the authority declared for this provider, using only the file name as the path. openFile maps
 * that name back into the directory given by DownloadTask.dir and opens it read-only. Every URI
 * reports the APK MIME type, and query, insert, delete and update do nothing.
 */
package com.miui.zeus.mimo.sdk.utils.android;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.miui.zeus.mimo.sdk.DownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Lets the system installer read a downloaded APK: a file:// URI may not leave the app.
public class ApkFileProvider extends ContentProvider {
    static final String APK_TYPE = "application/vnd.android.package-archive";

    public static Uri getUri(Context context, File file) throws PackageManager.NameNotFoundException {
        // The authority is the one the host's manifest gives the provider.
        String authority = context.getPackageManager()
                .getProviderInfo(new ComponentName(context, ApkFileProvider.class), 0).authority;
        // Only the file name goes into the path, so the file must lie directly in the download
        // directory for openFile to find it again.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here, because the directory is looked up on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = DownloadTask.dir(getContext());
        File file = new File(dir, uri.getLastPathSegment());
        boolean inside;
        try {
            // Comparing canonical paths resolves ".." and symbolic links, so a name such as
            // "../x.apk" that lands outside dir is refused; a canonicalization error also counts
            // as outside.
            inside = dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            inside = false;
        }
        // Only the files of the download dir are served.
        if (!inside) {
            throw new FileNotFoundException(uri.toString());
        }
        // The requested mode is not used: the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same type, matching the type installApk puts on its intent.
        return APK_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
