/*
 * Lays out a vertical card, fills it from an ad through setAdInfo, and reports taps to the host.
 * The three buttons share one click listener that reports to the host's OnItemClickListener, and
 * Cancel and OK then hide the card. The setVisibility override turns each change from VISIBLE to
 * GONE into an OnDismissListener call. That call is the same whether a button, setAdInfo or
 * outside code hides the card. Privacy, permission and introduction taps from the six-elements
 * block are passed on unchanged.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

/**
 * The tips card over the video of an app-download ad: app name, six elements and three buttons.
 */
public class MimoTemplateVideoTipsView extends LinearLayout {
    private final TextView titleView;
    private final MimoTemplateSixElementsView sixElementsView;
    private final TextView actionView;
    private final TextView cancelView;
    private final TextView confirmView;
    /**
     * Called from setVisibility on each VISIBLE-to-GONE change; while it is null, hiding is
     * silent.
     */
    private OnDismissListener dismissListener;
    /**
     * Read at click time rather than captured, so a listener set after construction still gets
     * every tap.
     */
    private OnItemClickListener itemClickListener;

    public MimoTemplateVideoTipsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // a light card, as the bottom content: the video behind is dark and the texts keep the theme's dark colour
        setBackgroundColor(0xE6FFFFFF);
        titleView = new TextView(context);
        addView(titleView);
        sixElementsView = new MimoTemplateSixElementsView(context);
        addView(sixElementsView);
        LinearLayout buttons = new LinearLayout(context);
        addView(buttons);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a host listener, Cancel and OK still close the card, while Open does
                // nothing at all.
                if (itemClickListener == null) {
                    if (v != actionView) {
                        setVisibility(GONE);
                    }
                    return;
                }
                // Open returns before the hide, so the card stays up while the host acts on it.
                if (v == actionView) {
                    itemClickListener.onActionClick(v);
                    return;
                }
                if (v == cancelView) {
                    itemClickListener.onCancelClick(v);
                } else {
                    itemClickListener.onConfirmClick(v);
                }
                // Hiding after the callback means onDismiss fires after onCancelClick or
                // onConfirmClick, never before.
                setVisibility(GONE);
            }
        };
        actionView = addButton(buttons, "Open", click);
        cancelView = addButton(buttons, "Cancel", click);
        confirmView = addButton(buttons, "OK", click);
        // These taps are forwarded but never hide the card; with no host listener they are
        // dropped.
        sixElementsView.setOnItemClickListener(new MimoTemplateSixElementsView.OnItemClickListener() {
            @Override
            public void onPrivacyClick(View view, String privacy) {
                if (itemClickListener != null) {
                    itemClickListener.onPrivacyClick(view, privacy);
                }
            }

            @Override
            public void onPermissionClick(View view, String permission) {
                if (itemClickListener != null) {
                    itemClickListener.onPermissionClick(view, permission);
                }
            }

            @Override
            public void onIntroductionClick(View view, String introduction) {
                if (itemClickListener != null) {
                    itemClickListener.onIntroductionClick(view, introduction);
                }
            }
        });
    }

    /**
     * Buttons sit left to right in the order added, since a plain LinearLayout is horizontal; the
     * 32-pixel right padding spaces them.
     */
    private TextView addButton(LinearLayout buttons, String label, OnClickListener click) {
        TextView button = new TextView(getContext());
        button.setText(label);
        button.setPadding(0, 0, 32, 0);
        button.setOnClickListener(click);
        buttons.addView(button);
        return button;
    }

    public void setAdInfo(BaseAdInfo adInfo) {
        titleView.setText(adInfo.getAppName());
        // the title already names the app
        sixElementsView.setElements(adInfo.getAppName(), adInfo.getAppDeveloper(), adInfo.getAppVersion(),
                adInfo.getAppPrivacy(), adInfo.getAppPermission(), adInfo.getAppIntroduction(), false);
        // A non-download ad hides the card, which fires onDismiss if it was showing.
        setVisibility(adInfo.isAppDownloadAd() ? VISIBLE : GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only VISIBLE to GONE counts: INVISIBLE to GONE, GONE to GONE or VISIBLE to INVISIBLE
        // report nothing.
        boolean dismissed = getVisibility() == VISIBLE && visibility == GONE;
        // The state changes before the callback, so a dismiss listener already sees the card as
        // GONE.
        super.setVisibility(visibility);
        if (dismissed && dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    public interface OnItemClickListener {
        void onConfirmClick(View view);

        void onCancelClick(View view);

        void onActionClick(View view);

        void onPrivacyClick(View view, String privacy);

        void onPermissionClick(View view, String permission);

        void onIntroductionClick(View view, String introduction);
    }
}
