package com.miui.zeus.mimo.sdk;

import android.os.Parcel;

public final class ParcelableBinders {
    static final int KIND_DOWNLOAD_REQUEST = 3;

    private ParcelableBinders() {
    }

    /** DownloadRequest inherits ParcelableBinder's CREATOR, so the kind written first picks the class. */
    public static ParcelableBinder fromParcel(Parcel parcel) {
        // Reading the kind consumes it, so both constructors start just after it. Any kind other
        // than 3, unknown ones included, builds the base class.
        int kind = parcel.readInt();
        if (kind == KIND_DOWNLOAD_REQUEST) {
            return new DownloadRequest(parcel);
        }
        return new ParcelableBinder(parcel);
    }
}
