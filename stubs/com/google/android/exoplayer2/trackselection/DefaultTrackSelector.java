// Stand-in for ExoPlayer 2 (see SimpleExoPlayer).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends MappingTrackSelector {

    /**
     * The factory is ignored; ExoPlayer 2 uses it to build adaptive track selections.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
