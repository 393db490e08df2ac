/*
 * Shows the download count and APK size joined by " · " and hides itself when both are empty.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.widget.TextView;

public class MimoTemplateAppInfoView extends TextView {
    public MimoTemplateAppInfoView(Context context) {
        super(context);
    }

    public void setAppInfo(String totalDownloadNum, String apkSize) {
        String text = MimoTemplateMarkView.join(" · ", totalDownloadNum, apkSize);
        setText(text);
        setVisibility(text.isEmpty() ? GONE : VISIBLE);
    }
}
