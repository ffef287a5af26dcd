// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): the renderer error that PlayerService explains.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {

    /**
     * ExoPlayer 2's version also carries a diagnosticInfo field, absent here.
     */
    public static class DecoderInitializationException extends Exception {
        public final String mimeType;
        public final boolean secureDecoderRequired;
        public final String decoderName;

        public DecoderInitializationException(String mimeType, boolean secureDecoderRequired, String decoderName, Throwable cause) {
            super("Decoder init failed: " + decoderName + ", " + mimeType, cause);
            this.mimeType = mimeType;
            this.secureDecoderRequired = secureDecoderRequired;
            this.decoderName = decoderName;
        }
    }
}
