/*
 * A confirmation view inflated from a layout; callers attach their own handlers to its cancel and
 * OK buttons.
 */
package com.miui.zeus.mimo.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.miui.zeus.mimo.sdk.R;

// The "open a third-party app?" confirmation shown before leaving for another app.
public class MimoTemplateDeepLinkTipsView extends LinearLayout {

    /**
     * LayoutInflater calls this two-argument constructor when the layout's root element is this
     * class.
     */
    public MimoTemplateDeepLinkTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static MimoTemplateDeepLinkTipsView create(Activity activity) {
        // Inflated with no parent, so the caller decides where to attach it; the cast requires the
        // layout's root element to be this class.
        return (MimoTemplateDeepLinkTipsView) LayoutInflater.from(activity)
                .inflate(R.layout.mimo_template_deeplink_tips_view, null);
    }

    public void setClickCancelBtn(View.OnClickListener listener) {
        findViewById(R.id.mimo_deeplink_tips_cancel).setOnClickListener(listener);
    }

    public void setClickOkBtn(View.OnClickListener listener) {
        findViewById(R.id.mimo_deeplink_tips_ok).setOnClickListener(listener);
    }
}
