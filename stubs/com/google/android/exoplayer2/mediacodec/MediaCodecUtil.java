// Stand-in for ExoPlayer 2 (see SimpleExoPlayer).
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends Exception {
    }
}
