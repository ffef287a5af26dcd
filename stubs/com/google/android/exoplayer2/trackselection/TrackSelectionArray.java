// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): the listener's selected tracks.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
