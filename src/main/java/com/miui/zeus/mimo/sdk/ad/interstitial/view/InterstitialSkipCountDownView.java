/*
 * A horizontal bar on a translucent black background that holds a countdown label and a skip
 * label, which starts hidden. One click listener serves both labels and tells them apart by
 * identity. The caller sets the countdown text and toggles the skip button, and clicks made before
 * a listener is set are dropped.
 */
package com.miui.zeus.mimo.sdk.ad.interstitial.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Seconds left of the video, and a skip button once the ad allows skipping.
 */
public class InterstitialSkipCountDownView extends LinearLayout {
    private final TextView countDownView;
    private final TextView skipView;
    private OnItemClickListener itemClickListener;

    public InterstitialSkipCountDownView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        // Black at alpha 0x66, roughly 40% opaque.
        setBackgroundColor(0x66000000);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener == null) {
                    return;
                }
                // A tap on the countdown label counts as an ad click, not a skip.
                if (v == skipView) {
                    itemClickListener.onSkipClick(v);
                } else {
                    itemClickListener.onAdClick(v);
                }
            }
        };
        countDownView = new TextView(context);
        countDownView.setTextColor(Color.WHITE);
        // Padding is in raw pixels, so it looks smaller on denser screens.
        countDownView.setPadding(16, 8, 16, 8);
        countDownView.setOnClickListener(click);
        addView(countDownView);
        skipView = new TextView(context);
        skipView.setText("Skip");
        skipView.setTextColor(Color.WHITE);
        skipView.setPadding(16, 8, 16, 8);
        // GONE rather than INVISIBLE, so the countdown takes the whole bar until showSkipButton is
        // called.
        skipView.setVisibility(GONE);
        skipView.setOnClickListener(click);
        addView(skipView);
    }

    public void setCountDown(String countDown) {
        countDownView.setText(countDown);
    }

    public void showSkipButton() {
        skipView.setVisibility(VISIBLE);
    }

    public void hideSkipButton() {
        skipView.setVisibility(GONE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onAdClick(View view);

        void onSkipClick(View view);
    }
}
