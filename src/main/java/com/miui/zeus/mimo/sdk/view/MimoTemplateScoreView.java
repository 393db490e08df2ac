/*
 * Shows the rating with one decimal place, followed by the comment count.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.widget.TextView;

import java.util.Locale;

public class MimoTemplateScoreView extends TextView {
    public MimoTemplateScoreView(Context context) {
        super(context);
    }

    public void setScore(float score, String commentNum) {
        // Locale.US keeps a dot as the decimal mark: a score of 4 shows as "4.0", and an empty
        // comment count leaves only that.
        setText(MimoTemplateMarkView.join(" ", String.format(Locale.US, "%.1f", score), commentNum));
    }
}
