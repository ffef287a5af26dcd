// Stand-in for ExoPlayer 2 (see SimpleExoPlayer): the listener's timeline type, never reported.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
