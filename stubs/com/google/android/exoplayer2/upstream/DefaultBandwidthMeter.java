// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): MediaPlayer chooses no bitrate, so nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
