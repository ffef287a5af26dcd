// Stand-in for ExoPlayer 2, which is not served here: it hands playback to android.media.MediaPlayer
// and reports to its listeners on the main thread as ExoPlayer does (states 1 idle, 2 buffering,
// 3 ready, 4 ended; a source error as type 0), with only the members that the app calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;
    /** What getDuration returns while the length is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final String ASSET_PATH = "/android_asset/";

    private final Context context;
    private final DefaultTrackSelector trackSelector;
    /**
     * Events always go to the main looper here, whereas ExoPlayer 2 posts them to the looper of
     * the thread that built the player and falls back to the main one only when that thread has
     * none.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean released;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long pendingSeekMs;

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        this.context = context.getApplicationContext();
        this.trackSelector = trackSelector;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Loads the source's Uri without blocking: buffering now, ready once MediaPlayer has prepared it. */
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        // resetState is ignored here, whereas ExoPlayer 2 uses it to clear the timeline, manifest
        // and track selections; this class also never calls onTimelineChanged, which ExoPlayer 2
        // calls once the source gives a timeline.
        releaseMediaPlayer();
        if (resetPosition) {
            pendingSeekMs = 0;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer) onMediaPrepared();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) setPlaybackState(STATE_ENDED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) onSourceError(new IOException("MediaPlayer error " + what + ", " + extra));
                return true;
            }
        });
        setPlaybackState(STATE_BUFFERING);
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) listener.onLoadingChanged(true);
            }
        });
        try {
            setDataSource(player, source.getUri());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onSourceError(e);
        }
    }

    private void setDataSource(MediaPlayer player, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if ("file".equals(scheme) && path != null && path.startsWith(ASSET_PATH)) {
            AssetFileDescriptor descriptor = context.getAssets().openFd(path.substring(ASSET_PATH.length()));
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (scheme == null || "file".equals(scheme)) {
            player.setDataSource(path);
        } else {
            player.setDataSource(context, uri);
        }
    }

    private void onMediaPrepared() {
        prepared = true;
        boolean hasVideo = mediaPlayer.getVideoWidth() > 0 || mediaPlayer.getVideoHeight() > 0;
        trackSelector.setCurrentMappedTrackInfo(new MappingTrackSelector.MappedTrackInfo(true, hasVideo));
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
            pendingSeekMs = 0;
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onLoadingChanged(false);
                    // Empty arrays go out here, while ExoPlayer 2 reports the track groups and
                    // selections the media really holds.
                    listener.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
                }
            }
        });
        setPlaybackState(STATE_READY);
    }

    private void onSourceError(Exception cause) {
        releaseMediaPlayer();
        final ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, cause.getMessage(), cause);
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) listener.onPlayerError(error);
            }
        });
        setPlaybackState(STATE_IDLE);
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        notifyPlayerState();
    }

    private void notifyPlayerState() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = playbackState;
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
            }
        });
    }

    /** Listeners hear of each change after the call that made it, and nothing once released. */
    private void post(final Runnable event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) event.run();
            }
        });
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Starts or pauses a prepared source; a source still loading starts once ready. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyPlayerState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            // ExoPlayer 2 reports onPositionDiscontinuity after a seek; this class never calls it.
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
    }

    private void releaseMediaPlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
