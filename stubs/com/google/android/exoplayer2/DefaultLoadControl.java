// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): MediaPlayer does its own buffering.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
