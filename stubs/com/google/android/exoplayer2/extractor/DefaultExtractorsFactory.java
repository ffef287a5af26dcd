// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): MediaPlayer picks its own extractor.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
