// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): what to play.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
