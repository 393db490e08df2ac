/*
 * Shows the ad's tags on one line separated by spaces and hides itself when nothing remains; its
 * join helpers are also used by the other template text views.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class MimoTemplateMarkView extends TextView {
    public MimoTemplateMarkView(Context context) {
        super(context);
    }

    public void setMark(List<String> tags) {
        String text = join(" ", tags);
        setText(text);
        setVisibility(text.isEmpty() ? GONE : VISIBLE);
    }

    // the template's text lines leave out absent parts; shared by the views of this package
    static String join(String separator, String... parts) {
        return join(separator, Arrays.asList(parts));
    }

    static String join(String separator, List<String> parts) {
        StringBuilder sb = new StringBuilder();
        // A null list gives an empty string.
        if (parts != null) {
            for (String part : parts) {
                // Null and empty parts are dropped, and the separator goes only between kept
                // parts: join(" | ", null, "Dev", "", "1.0") gives "Dev | 1.0".
                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
