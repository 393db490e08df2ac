/*
 * Plays a local video file on a TextureView with one ZeusPlayer at a time. The surface listener
 * and setVideoPath meet through the shared surface and player fields: whichever comes second
 * attaches the surface, so the file can be set before or after the texture exists. setVideoPath
 * releases any previous player, builds a new one with the stored looping and volume, and prepares
 * it asynchronously. The prepared flag is set by the prepared callback, cleared on completion,
 * error or release, and guards every playback call. Video size reports feed onMeasure, which fits
 * the frame to the view while keeping its aspect ratio.
 */
package com.miui.zeus.mimo.sdk.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import com.miui.zeus.mimo.sdk.Logger;
import com.miui.zeus.xiaomivideo.ZeusPlayer;

import java.io.File;

/**
 * Plays a local video file on a TextureView through one ZeusPlayer at a time.
 */
public class TextureVideoView extends TextureView {
    private static final String TAG = "TextureVideoView";

    private ZeusPlayer player;
    private Surface surface;
    /**
     * True only between onPrepared and the next completion, error or release; start, pause,
     * resume, stopPlayback and the position getters check it before touching player.
     */
    private boolean prepared;
    private boolean useXiaomiVideoPlayer;
    /**
     * When true, setVideoPath requests audio focus and stopPlayback abandons it.
     */
    private boolean shouldRequestAudioFocus = true;
    /**
     * Looping and volume are kept here so a player created later starts with the last values set,
     * even values set before any video was loaded.
     */
    private boolean looping;
    private float volume = 1f;
    /**
     * Zero until the player reports a size; until then onMeasure falls back to default measuring.
     */
    private int videoWidth;
    private int videoHeight;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    private OnRenderListener renderListener;

    public TextureVideoView(Context context) {
        super(context);
        setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                // The surface is stored for a player created later, and attached right away if a
                // player already exists.
                surface = new Surface(st);
                if (player != null) {
                    player.setSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                if (player != null) {
                    // The player is detached before the surface is released, so it never draws
                    // into a released surface.
                    player.setSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets TextureView release the SurfaceTexture now, since the
                // Surface made from it was released above.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
            }
        });
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnRenderListener(OnRenderListener listener) {
        renderListener = listener;
    }

    // takes effect at the next setVideoPath
    public void setUseXiaomiVideoPlayer(boolean use) {
        useXiaomiVideoPlayer = use;
    }

    public void setShouldRequestAudioFocus(boolean request) {
        shouldRequestAudioFocus = request;
    }

    public void setVideoPath(File file) {
        // A missing file only logs and leaves the current player untouched.
        if (file == null || !file.exists()) {
            Logger.warn(TAG, "no video file: " + file);
            return;
        }
        // The old player is released first so only one exists at a time.
        releasePlayer();
        // The callbacks below report p, the player they were made for, not whatever the player
        // field holds later.
        final ZeusPlayer p = new ZeusPlayer();
        player = p;
        p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(p);
                }
            }
        });
        p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion clears prepared, so start and resume do nothing until the next
                // setVideoPath.
                prepared = false;
                if (completionListener != null) {
                    completionListener.onCompletion(p);
                }
            }
        });
        p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                prepared = false;
                // The listener's answer tells the player whether the error was handled; with no
                // listener it counts as not handled, which for MediaPlayer also leads to an
                // onCompletion call.
                return renderListener != null && renderListener.onRenderError(p, what, extra, null);
            }
        });
        p.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only the first-frame event is forwarded, and returning false leaves every info
                // event unhandled.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && renderListener != null) {
                    renderListener.onRenderSuccess(p);
                }
                return false;
            }
        });
        p.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                // Re-measuring lets onMeasure apply the new aspect ratio.
                requestLayout();
            }
        });
        try {
            // The stored settings are applied before preparing, so values set while no player
            // existed take effect.
            p.setLooping(looping);
            p.setVolume(volume, volume);
            if (surface != null) {
                p.setSurface(surface);
            }
            // Xiaomi's player takes a path; the platform player is given a file Uri
            if (useXiaomiVideoPlayer) {
                p.setDataSource(file.getAbsolutePath());
            } else {
                p.setDataSource(getContext(), Uri.fromFile(file));
            }
            if (shouldRequestAudioFocus) {
                AudioManager audioManager = getAudioManager();
                if (audioManager != null) {
                    // No focus-change listener is given, so a later loss of focus is not acted on
                    // here.
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
            }
            // Preparation finishes in the prepared callback; until then prepared stays false and
            // start is ignored.
            p.prepareAsync();
        } catch (Exception e) {
            Logger.e(TAG, "open video failed: " + file, e);
            // On failure the new player is released, and the render listener gets
            // MEDIA_ERROR_UNKNOWN with the exception through the same onRenderError used for
            // playback errors.
            releasePlayer();
            if (renderListener != null) {
                renderListener.onRenderError(p, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, e);
            }
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void start() {
        if (prepared) {
            // A start call made before preparation completes does nothing and is not queued.
            player.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        // Unlike start, this skips the call when the player is already playing.
        if (prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public void stopPlayback() {
        // stop is only called on a prepared player; an unprepared one goes straight to release.
        if (prepared) {
            player.stop();
        }
        releasePlayer();
        // Focus is abandoned under the same flag that requested it.
        if (shouldRequestAudioFocus) {
            AudioManager audioManager = getAudioManager();
            if (audioManager != null) {
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getCurrentPosition() {
        // Before preparation or after completion, the position reads 0 and the duration -1, which
        // marks an unknown length.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // fit the video into the given bounds, keeping its aspect ratio
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Cross-multiplying compares aspect ratios without dividing. A 1920x1080 video in a
        // 1080x1080 box has 1920*1080 > 1080*1080, so the height shrinks to 1080*1080/1920 = 607
        // and the frame is letterboxed.
        if (videoWidth * height > width * videoHeight) {
            height = width * videoHeight / videoWidth;
        } else if (videoWidth * height < width * videoHeight) {
            // A narrower video keeps the height and shrinks the width instead; equal ratios keep
            // both dimensions.
            width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    public interface OnCompletionListener {
        void onCompletion(ZeusPlayer player);
    }

    public interface OnPreparedListener {
        void onPrepared(ZeusPlayer player);
    }

    public interface OnRenderListener {
        void onRenderSuccess(ZeusPlayer player);

        /**
         * Returns whether the error was handled; for setup failures e holds the exception, and for
         * playback errors it is null.
         */
        boolean onRenderError(ZeusPlayer player, int what, int extra, Throwable e);
    }
}
