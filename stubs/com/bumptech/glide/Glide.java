// Stand-in for Glide (served only as an .aar): entry point of the image loads the SDK makes.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    /**
     * The context is ignored, so null passes here; Glide throws for a null context.
     */
    public static RequestBuilder with(Context context) {
        return new RequestBuilder();
    }
}
