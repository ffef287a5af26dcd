// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): tells which track types the prepared media holds.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {
    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Called by the player once the media is prepared. */
    public final void setCurrentMappedTrackInfo(MappedTrackInfo mappedTrackInfo) {
        currentMappedTrackInfo = mappedTrackInfo;
    }

    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;
        public static final int RENDERER_SUPPORT_PLAYABLE_TRACKS = 3;
        /** Track types as ExoPlayer numbers them: 1 audio, 2 video. */
        private final boolean[] hasTrackType;

        public MappedTrackInfo(boolean hasAudio, boolean hasVideo) {
            hasTrackType = new boolean[]{false, hasAudio, hasVideo};
        }

        public int getTrackTypeRendererSupport(int trackType) {
            return trackType < hasTrackType.length && hasTrackType[trackType]
                    ? RENDERER_SUPPORT_PLAYABLE_TRACKS : RENDERER_SUPPORT_NO_TRACKS;
        }
    }
}
