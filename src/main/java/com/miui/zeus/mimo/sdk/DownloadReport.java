/*
 * Mutable holder of a download's progress, total and network flags, with no behaviour.
 */
package com.miui.zeus.mimo.sdk;

public class DownloadReport {
    public ParcelableBinder.ConfigRecord info;
    public int progress;
    public int total;
    public boolean wifiOnly;
    public boolean autoResume;
}
