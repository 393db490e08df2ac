// Stand-in for Glide's RequestBuilder: loads a local image file synchronously on the caller's (main) thread.
// Remote URLs are not fetched; they fall back to the error drawable.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class RequestBuilder {
    private String path;
    private int errorId;
    private int placeholderId;
    private RoundedCorners transformation;

    public RequestBuilder load(String path) {
        this.path = path;
        return this;
    }

    public RequestBuilder error(int id) {
        errorId = id;
        return this;
    }

    public RequestBuilder placeholder(int id) {
        placeholderId = id;
        return this;
    }

    public RequestBuilder transform(RoundedCorners transformation) {
        this.transformation = transformation;
        return this;
    }

    /**
     * This into() runs on any thread, without the main-thread check that Glide's
     * RequestBuilder.into(ImageView) makes.
     */
    public void into(ImageView view) {
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        Bitmap bitmap = null;
        if (path != null) {
            bitmap = BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring("file://".length()) : path);
        }
        if (bitmap == null) {
            if (errorId != 0) {
                view.setImageResource(errorId);
            }
            return;
        }
        view.setImageBitmap(transformation == null ? bitmap : transformation.transform(bitmap));
    }
}
