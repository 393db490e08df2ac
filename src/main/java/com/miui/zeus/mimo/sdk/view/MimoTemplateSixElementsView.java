/*
 * Builds its rows in code: an info line that joins app name, developer and version with " | ", and
 * a row of three link labels. setElements stores the privacy, permission and introduction values
 * and shows only the links whose values are non-empty. Each link's click handler tells the links
 * apart by identity and passes the stored value to the item listener. Clicks made before a
 * listener is set are ignored.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's six elements: name, developer and version on one line, then privacy, permission and introduction links.
 */
public class MimoTemplateSixElementsView extends LinearLayout {
    private final TextView infoView;
    private final TextView privacyView;
    private final TextView permissionView;
    private final TextView introductionView;
    /**
     * Set by setElements and read at click time, so a click passes the latest values.
     */
    private String privacy;
    private String permission;
    private String introduction;
    private OnItemClickListener itemClickListener;

    public MimoTemplateSixElementsView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        infoView = new TextView(context);
        addView(infoView);
        LinearLayout links = new LinearLayout(context);
        addView(links);
        privacyView = addLink(links, "Privacy");
        permissionView = addLink(links, "Permissions");
        introductionView = addLink(links, "Introduction");
    }

    private TextView addLink(LinearLayout links, String label) {
        TextView link = new TextView(getContext());
        link.setText(label);
        link.setPadding(0, 0, 24, 0);
        // The handler compares the clicked view with the fields, which are assigned after addLink
        // returns but before any click; any view that is neither privacy nor permission is taken
        // as introduction.
        link.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener == null) {
                    return;
                }
                if (v == privacyView) {
                    itemClickListener.onPrivacyClick(v, privacy);
                } else if (v == permissionView) {
                    itemClickListener.onPermissionClick(v, permission);
                } else {
                    itemClickListener.onIntroductionClick(v, introduction);
                }
            }
        });
        links.addView(link);
        return link;
    }

    public void setElements(String appName, String developer, String version, String privacy, String permission,
                            String introduction, boolean showAppName) {
        this.privacy = privacy;
        this.permission = permission;
        this.introduction = introduction;
        // With showAppName false the name is left out: developer "Dev" and version "1.0" give "Dev
        // | 1.0".
        String info = MimoTemplateMarkView.join(" | ", showAppName ? appName : null, developer, version);
        infoView.setText(info);
        infoView.setVisibility(info.isEmpty() ? GONE : VISIBLE);
        // A link with no value is hidden, so it cannot be clicked with an empty value.
        privacyView.setVisibility(TextUtils.isEmpty(privacy) ? GONE : VISIBLE);
        permissionView.setVisibility(TextUtils.isEmpty(permission) ? GONE : VISIBLE);
        introductionView.setVisibility(TextUtils.isEmpty(introduction) ? GONE : VISIBLE);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * Each callback gets the clicked view and the value stored by the latest setElements.
         */
        void onPrivacyClick(View view, String privacy);

        void onPermissionClick(View view, String permission);

        void onIntroductionClick(View view, String introduction);
    }
}
