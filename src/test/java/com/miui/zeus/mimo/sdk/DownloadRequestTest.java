/*
 * Checks that DownloadRequest and its base ParcelableBinder survive a Parcel round trip, and that
 * toReport copies the request's state. The roundTrip helper writes a binder, rewinds the parcel
 * and reads it back through ParcelableBinder.CREATOR. The class of the result shows which kind the
 * creator chose. The tests also pin how the JSON-backed parts (ConfigRecord, ConnectionFlags,
 * DownloadInfo) read back, and that their fromJson methods return null for text that does not
 * parse.
 */
package com.miui.zeus.mimo.sdk;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.miui.systemAdSolution.landingPageV2.listener.IDownloadListener;
import com.miui.zeus.mimo.sdk.DownloadRequest.ConnectionFlags;
import com.miui.zeus.mimo.sdk.DownloadRequest.DownloadInfo;
import com.miui.zeus.mimo.sdk.ParcelableBinder.ConfigRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadRequestTest {
    private final IDownloadListener.Stub stub = new IDownloadListener.Stub() { };
    /**
     * Eight distinct strings, so the round trip shows which value each field reads back.
     */
    private final ConfigRecord record = new ConfigRecord("a", "b", "c", "d", "e", "f", "g", "h");

    /**
     * Without setDataPosition(0) the read would start at the end of the written data. The returned
     * object is created before the finally block recycles the parcel, and the parcel is recycled
     * even if reading throws.
     */
    private static ParcelableBinder roundTrip(ParcelableBinder binder) {
        Parcel parcel = Parcel.obtain();
        try {
            binder.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ParcelableBinder.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void downloadRequestSurvivesAParcelWithBlankJsonKeysFoldingEachRecord() {
        DownloadRequest request = new DownloadRequest(record, stub, true, "req-1", 5, true, false,
                new ConnectionFlags(false, true), new DownloadInfo("id", "n", "u", "p", 10L, "m"), 3, 9);
        // toReport keeps info by reference, as assertSame shows, and maps the last two constructor
        // arguments, 3 and 9, to progress and total.
        DownloadReport report = request.toReport();
        assertSame(record, report.info);
        assertEquals(3, report.progress);
        assertEquals(9, report.total);
        assertFalse(report.wifiOnly);
        assertTrue(report.autoResume);

        DownloadRequest back = (DownloadRequest) roundTrip(request);
        // In the same process the parcel hands back the very stub object, so assertSame holds.
        assertSame(stub, back.getBinder());
        assertTrue(back.isEnabled());
        assertEquals("req-1", back.getRequestId());
        assertEquals(5, back.getPriority());
        assertTrue(back.isAutoResume());
        assertFalse(back.isWifiOnly());
        // Every JSON key is "", so each object keeps only its last value and reads it into every field.
        assertEquals("h", back.getInfo().getPart1());
        assertEquals("h", back.getInfo().getPart7());
        assertEquals("{\"\":true}", back.getFlags().toJson());
        // After the round trip progress equals total (9, not the 3 passed in), so the two counters
        // do not come back independently.
        assertEquals(9, back.getProgress());
        assertEquals(9, back.getTotal());
    }

    @Test
    public void kindPicksTheClassAndMissingPartsFallBack() {
        // Although a stub was passed, the plain kind reads back with no binder and no info, and
        // enabled is false.
        ParcelableBinder plain = roundTrip(new ParcelableBinder<>(null, stub, false));
        assertEquals(ParcelableBinder.class, plain.getClass());
        assertNull(plain.getBinder());
        assertNull(plain.getInfo());
        assertFalse(plain.isEnabled());

        // A null binder, a null request id and a null DownloadInfo are all accepted, and progress
        // and total are kept as given before any parceling.
        DownloadRequest request = new DownloadRequest(record, null, false, null, 0, false, true,
                new ConnectionFlags(true, false), null, 4, 8);
        assertEquals(4, request.getProgress());
        assertEquals(8, request.getTotal());
        DownloadRequest back = (DownloadRequest) roundTrip(request);
        assertNull(back.getBinder());
        assertTrue(back.isWifiOnly());
        // A null request id comes back neither null nor empty after the round trip.
        assertFalse(back.getRequestId().isEmpty());

        // Each fromJson returns null instead of throwing when its input does not parse.
        assertNull(ConnectionFlags.fromJson("not json"));
        assertNull(DownloadInfo.fromJson("not json"));
        assertNull(ConfigRecord.fromJson(""));
    }
}
