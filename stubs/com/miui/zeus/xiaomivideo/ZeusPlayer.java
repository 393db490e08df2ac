// Stand-in for the maker's video player (Xiaomi's ZeusPlayer): here it is the platform MediaPlayer,
// which Robolectric shadows.
package com.miui.zeus.xiaomivideo;

import android.media.MediaPlayer;

public class ZeusPlayer extends MediaPlayer {
    public ZeusPlayer() {
        super();
    }
}
