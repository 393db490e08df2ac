/*
 * An image view for an app icon. inflate creates one that fills its parent and crops to the
 * center, and setIcon loads a path or URL through Glide with rounded corners.
 */
package com.miui.zeus.mimo.sdk.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class MimoTemplateAppIconView extends ImageView {
    public MimoTemplateAppIconView(Context context) {
        super(context);
    }

    /**
     * @return a new icon view for the parent, not yet added to it.
     */
    public static MimoTemplateAppIconView inflate(ViewGroup parent) {
        MimoTemplateAppIconView view = new MimoTemplateAppIconView(parent.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setScaleType(ScaleType.CENTER_CROP);
        return view;
    }

    public void setIcon(String path, int radius) {
        // The radius goes straight to RoundedCorners, which takes it in pixels.
        Glide.with(getContext()).load(path).transform(new RoundedCorners(radius)).into(this);
    }
}
