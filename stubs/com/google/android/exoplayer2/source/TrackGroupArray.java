// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): the listener's track groups; the mapped track
// info of DefaultTrackSelector tells what the media holds.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
