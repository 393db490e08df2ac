/*
 * A centered text button whose label, colors and optional pulse are set by bind; the label depends
 * on whether the ad is an app download.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;
import com.miui.zeus.mimo.sdk.utils.android.AndroidUtils;

public class DownloadBtnView extends TextView {
    public DownloadBtnView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // 10 dp of padding on every side, converted to pixels for this screen.
        int padding = AndroidUtils.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
    }

    public void bind(BaseAdInfo adInfo, boolean darkStyle, boolean animate) {
        // A null ad gets the non-download label.
        setText(adInfo != null && adInfo.isAppDownloadAd() ? "Download" : "View details");
        // darkStyle gives black text on a white background; otherwise the text is white on a fixed
        // colored background.
        setTextColor(darkStyle ? Color.BLACK : Color.WHITE);
        setBackgroundColor(darkStyle ? Color.WHITE : 0xFF1E88E5);
        if (animate) {
            // a gentle pulse draws the eye to the button
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.05f, 1f, 1.05f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(800);
            // Scales up 5% around the center over 800 ms and back, repeating until bind is called
            // with animate false, which clears the animation.
            pulse.setRepeatCount(Animation.INFINITE);
            pulse.setRepeatMode(Animation.REVERSE);
            startAnimation(pulse);
        } else {
            clearAnimation();
        }
    }

    // raised above its siblings (e.g. over the promotion view) without reordering them
    public void setBringToFront(boolean front) {
        // Passing false resets the elevation to 0.
        setTranslationZ(front ? AndroidUtils.dp2px(getContext(), 4) : 0);
    }
}
