/*
 * A video ad view that stacks a center-cropped background image under a video surface, exposing
 * both to BaseVideoAdView through overridden getters. It routes clicks and mute changes to an
 * optional TemplateVideoListener, which setTemplateVideoListener also primes with the current
 * sound state.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.miui.zeus.mimo.sdk.video.TextureVideoView;

/**
 * The template's media area: a background picture under the video.
 */
public class TemplateVideoView extends BaseVideoAdView {
    // set by initSubViews, which the super constructor runs before any field initializer
    private ImageView backgroundImageView;
    private TextureVideoView textureVideoView;
    /**
     * May be null, and every use below checks for that first.
     */
    private TemplateVideoListener templateVideoListener;

    public TemplateVideoView(Context context) {
        super(context);
    }

    @Override
    public void initSubViews(Context context) {
        // The background is added first so the video draws above it.
        backgroundImageView = new ImageView(context);
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(backgroundImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textureVideoView = new TextureVideoView(context);
        // display mode 1: full width, height by the video's ratio
        addView(textureVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (templateVideoListener == null) {
                    return;
                }
                // adInfo comes from the base class. When it is unset or not an app download, the
                // click counts as a template click.
                if (adInfo != null && adInfo.isAppDownloadAd()) {
                    templateVideoListener.onAppClick(v);
                } else {
                    templateVideoListener.onTemplateClick(v);
                }
            }
        });
    }

    @Override
    public ImageView getBackgroundImageView() {
        return backgroundImageView;
    }

    @Override
    public TextureVideoView getTextureVideoView() {
        return textureVideoView;
    }

    @Override
    public void onMuteChanged(boolean mute) {
        if (templateVideoListener != null) {
            // The listener takes sound-on, the inverse of mute.
            templateVideoListener.updateVolumeIcon(!mute);
        }
    }

    public void setTemplateVideoListener(TemplateVideoListener listener) {
        templateVideoListener = listener;
        if (listener != null) {
            // Pushes the current state at once so the icon is right before the first mute change.
            // muted is the base class's flag.
            listener.updateVolumeIcon(!muted);
        }
    }

    public interface TemplateVideoListener {
        void onAppClick(View view);

        void updateVolumeIcon(boolean soundOn);

        void onTemplateClick(View view);
    }
}
