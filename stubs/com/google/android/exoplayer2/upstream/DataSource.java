// Stand-in for ExoPlayer 2 (see SimpleExoPlayer).
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
