/*
 * Plays one media item at a time through a single ExoPlayer, either a live HLS stream or a
 * progressive recording, depending on the public `live` flag at the moment play is called. It also
 * reports playback state to the rest of the app as local broadcasts carrying int event codes.
 * Clients reach the service through getInstance or the LocalBinder, and call play(item, position).
 * ExoPlayer callbacks then turn buffering, ready, ended and error states into broadcasts and, for
 * audio, an ongoing foreground notification. The notification's Play, Pause and Stop buttons send
 * intents back through onStartCommand into handleIntent, which closes the loop. Three pieces of
 * state tie the steps together: `live` picks both the source type and the broadcast action,
 * `currentUrl` decides whether play resumes or re-prepares, and `currentItem.type` (filled by
 * onTracksChanged) gates what a ready state reports.
 */
package com.zenvato.asma_ul_husna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

/**
 * Registers as both the audio focus listener and the ExoPlayer event listener, so focus changes
 * and player callbacks reach the same instance that owns the player.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener {
    /**
     * broadcastState picks between these two actions by `live` at the time of the call, so a
     * receiver can tell stream events from recording events.
     */
    public static final String BROADCAST_ACTION_RECORDING = "com.zenvato.asma_ul_husna.playerservice.recording";
    public static final String BROADCAST_ACTION_LIVE = "com.zenvato.asma_ul_husna.playerservice.live";
    /**
     * Set as the action of the notification's content intent, chosen by `live` when the
     * notification is built.
     */
    public static final String ACTION_LIVE_NOTIFICATION = "com.zenvato.asma_ul_husna.playerservice.action.live.notification";
    public static final String ACTION_RECORDING_NOTIFICATION = "com.zenvato.asma_ul_husna.playerservice.action.recording.notification";
    /**
     * These three actions are what the notification buttons send back to this service;
     * handleIntent acts on them.
     */
    public static final String STOP = "com.zenvato.asma_ul_husna.playerservice.action.stop";
    public static final String PLAY = "com.zenvato.asma_ul_husna.playerservice.action.play";
    public static final String PAUSE = "com.zenvato.asma_ul_husna.playerservice.action.pause";

    /**
     * EXTRA_MESSAGE holds one of the int event codes below. EXTRA_LIVE holds the result of
     * isPlaying() at the time the notification was built.
     */
    public static final String EXTRA_MESSAGE = "com.zenvato.asma_ul_husna.playerservice.message";
    public static final String EXTRA_LIVE = "com.zenvato.asma_ul_husna.playerservice.isplaying";

    /**
     * onStartCommand only logs ACTION_STARTFOREGROUND, ACTION_PREV and ACTION_NEXT, because
     * handleIntent falls through to its default for them. ACTION_STOPFOREGROUND also stops the
     * service when nothing is playing.
     */
    private static final String ACTION_STARTFOREGROUND = "com.zenvato.asma_ul_husna.playerservice.action.startforeground";
    protected static final String ACTION_PREV = "com.zenvato.asma_ul_husna.playerservice.action.prev";
    protected static final String ACTION_NEXT = "com.zenvato.asma_ul_husna.playerservice.action.next";
    private static final String ACTION_STOPFOREGROUND = "com.zenvato.asma_ul_husna.playerservice.action.stopforeground";

    //player events
    public static final int PLAY_VIDEO = 593;
    /**
     * Each code is sent by broadcastState as EXTRA_MESSAGE, so receivers must match on these exact
     * values.
     */
    public static final int DESTROY_PLAYER = 924;
    public static final int CHANGE_TO_LIVE = 963;
    public static final int TOGGLE_PLAYBACK_PLAY = 160;
    public static final int LOADING = 888;
    public static final int SONG_PLAYING = 949;
    public static final int VIDEO_PAUSED = 112;
    public static final int RECORDING_PLAYBACK_FINISHED = 714;
    public static final int LIVE_PLAYBACK_FINISHED = 713;
    public static final int NO_LIVE_AVAILABLE = 308;
    /**
     * Set in onCreate and not cleared by any method here, so getInstance returns null until the
     * service has been created once.
     */
    private static PlayerService instance = null;
    /**
     * Must be set before play is called: it selects HLS versus extractor sources, the broadcast
     * action and the notification action. STOP, the ended state and player errors reset it to
     * false.
     */
    public boolean live = false;
    /**
     * Read only by showNotification; while it is true, no notification is posted and the service
     * does not go to the foreground.
     */
    public boolean stopped = false;
    /**
     * Replaced by play when a new URL is prepared and cleared by releasePlayer. After a release,
     * the PLAY intent and a focus gain do nothing until play is given an item again.
     */
    public MediaItem currentItem;
    DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector;
    /**
     * An empty string means nothing is prepared. play compares against it to decide between
     * resuming and re-preparing, and clearForeground empties it to force a fresh prepare.
     */
    private String currentUrl = "";
    private IBinder binder;
    private AudioManager audioManager;
    /**
     * True from onBind or onRebind until onUnbind. The STOP action kills the process only while
     * this is false.
     */
    private boolean bound;

    /**
     * Every button uses request code 1, but the intents differ by action, so each gets its own
     * PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
     */
    private NotificationCompat.Action buildAction(int icon, String text, String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return new NotificationCompat.Action.Builder(icon, text, pendingIntent).build();
    }

    public static PlayerService getInstance() {
        return instance;
    }

    /**
     * Sent through LocalBroadcastManager, so it reaches receivers only within this app's process.
     * Callers that reset `live` do so after broadcasting, so the event goes out under the action
     * of the item that just stopped.
     */
    private void broadcastState(int task) {

        Intent localIntent = new Intent(live ? BROADCAST_ACTION_LIVE : BROADCAST_ACTION_RECORDING);
        localIntent.putExtra(EXTRA_MESSAGE, task);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }


    /**
     * Null intents and intents without an action are ignored. Unknown actions fall to the default
     * case.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case PLAY:
                if (currentItem != null) {
                    // Position 0 only matters when play re-prepares. If the same URL is already
                    // ready, play simply resumes where it paused.
                    play(currentItem, 0);
                }
                break;
            case PAUSE:
                this.pause();
                break;
            case STOP:
                // Order matters here. clearForeground empties currentUrl and pauses, the broadcast
                // still reads the old `live` value, and only then is the player released and the
                // flag reset.
                clearForeground();
                broadcastState(DESTROY_PLAYER);
                stopPlayback();
                live = false;
                // The process ends only when no client is bound and MainActivity is not resumed.
                if (!bound && !MainActivity.isResumed) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a new player each time it is called. play calls it only when `player` is null, while
     * onBind calls it on every bind.
     */
    private void initPlayer() {
        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "ZenvatoLive"),
                bandwidthMeter);
        // Tracks which handles playback of a given media period
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
        // Kept as a field because onTracksChanged reads the mapped track info from it.
        trackSelector =
                new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);
        // loadcontrol for downloading data during playback
        com.google.android.exoplayer2.DefaultLoadControl loadControl = new com.google.android.exoplayer2.DefaultLoadControl();

        // provide exoplayer
        this.player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
        this.player.addListener(this); // for callbacks
    }

    /**
     * Clearing `trackSelector` and `currentItem` along with the player means the next play must
     * supply an item, and initPlayer recreates both the player and the selector.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            currentItem = null;
        }
    }

    /**
     * Keeps the player prepared but empties currentUrl, so the next play of the same URL
     * re-prepares instead of just resuming.
     */
    private void clearForeground() {
        currentUrl = "";
        this.stopForeground(true);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Returns true only when focus is granted. If it is denied, play neither prepares nor starts
     * anything.
     */
    private boolean requestAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == this.audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * For example, play(item, 30000) with a new URL stops the foreground notification, builds a
     * source, prepares it and seeks to 30 seconds before starting. A second call with the same URL
     * while the player is ready only sets playWhenReady, and the position argument is ignored.
     */
    public void play(MediaItem item, int resumePosition) {
        if (player == null)
            initPlayer();
        String url = item.url;
        // 3: player is ready
        if (currentUrl.equals(url) && player.getPlaybackState() == SimpleExoPlayer.STATE_READY) {
            if (requestAudioFocus()) {
                player.setPlayWhenReady(true);
            }
        } else {
            // Drops the old item's notification. showNotification posts a new one once the new
            // source reaches the ready state.
            this.stopForeground(true);
            currentUrl = url;

            currentItem = item;
            MediaSource source;
            // Live items are read as HLS streams; recordings are progressive files parsed by the
            // default extractors.
            if (live) {
                source = new HlsMediaSource(Uri.parse(url), dataSourceFactory, null, null);
            } else {
                // Produces Extractor instances for parsing the media data.
                com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory = new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();
                // Request song file
                source = new com.google.android.exoplayer2.source.ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null);
            }
            if (requestAudioFocus()) {
                // Both flags reset position and state, so nothing carries over from the previous
                // item before the optional seek.
                player.prepare(source, true, true);
                if (resumePosition > 0)
                    player.seekTo(resumePosition);
                player.setPlayWhenReady(true);
            }
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    /**
     * Renderer errors always broadcast RECORDING_PLAYBACK_FINISHED, whatever `live` is. A source
     * error caused by an HTTP 404 on a live stream broadcasts NO_LIVE_AVAILABLE. Other error types
     * broadcast nothing, but they still drop the notification and pause. The error text is only
     * logged.
     */
    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        String errorString = null;
        int state = RECORDING_PLAYBACK_FINISHED;
        // 1: renderer error
        if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = error.getRendererException();
            if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                // A null decoder name means no suitable decoder was found. A non-null name means a
                // decoder was found but failed to start.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.decoderName);
                }
            }
            broadcastState(state);
        // 0: source error
        } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {

            if (error.getCause() instanceof HttpDataSource.InvalidResponseCodeException && ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode == 404) {
                errorString = getString(R.string.no_live_event);
                state = live ? NO_LIVE_AVAILABLE : RECORDING_PLAYBACK_FINISHED;
            } else {
                errorString = "Play stopped due to source error: " + error.getMessage();
                state = live ? LIVE_PLAYBACK_FINISHED : RECORDING_PLAYBACK_FINISHED;
            }
            broadcastState(state);
        }

        if (errorString != null) {
            Log.i("onPlayError", errorString);
        }
        // The player stays prepared and currentUrl is kept. After an error the player is no longer
        // in the ready state, so a later play of the same URL takes the re-prepare branch.
        this.stopForeground(true);
        this.player.setPlayWhenReady(false); // pause playback
        live = false;
    }

    /**
     * The type written here drives isVideo and the ready-state branch in onPlayerStateChanged.
     * Until tracks are mapped, the type keeps whatever value it had before.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null && currentItem != null) {
            // renderer 2 (video) reporting support 3 means a playable video track
            currentItem.type = trackInfo.getTrackTypeRendererSupport(2) == com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_PLAYABLE_TRACKS ? MediaType.Video : MediaType.Audio;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d("player", isLoading ? "loading" : "loaded");
    }

    /**
     * Runs for every state change, including pausing and resuming, because those change
     * playWhenReady while the player stays ready.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Log.i("statechanged", "" + playbackState);
        switch (playbackState) {
            case SimpleExoPlayer.STATE_BUFFERING: // buffering
                broadcastState(LOADING);
                break;
            case SimpleExoPlayer.STATE_ENDED: // ended
                clearForeground();
                stopPlayback();
                // A finished live item broadcasts CHANGE_TO_LIVE and a finished recording
                // broadcasts DESTROY_PLAYER. The broadcast is sent before `live` is reset.
                broadcastState(live ? CHANGE_TO_LIVE : DESTROY_PLAYER);
                live = false;
                break;
            case SimpleExoPlayer.STATE_READY: // ready
                // A ready state reached before onTracksChanged has set a type broadcasts nothing.
                if (currentItem.type != null) { // video or audio file has initialized

                    // isPlaying reflects playWhenReady, so a ready state with playWhenReady false
                    // is treated as paused.
                    if (isPlaying()) { // start or resume

                        if (isVideo()) {
                            // Video is shown by the app's own UI, so no foreground notification is
                            // kept for it.
                            this.stopForeground(true);
                            broadcastState(PLAY_VIDEO);
                        } else {
                            showNotification();
                            broadcastState(SONG_PLAYING);

                        }
                    } else { // paused

                        if (isVideo()) {
                            this.stopForeground(true);
                            broadcastState(VIDEO_PAUSED);
                        } else {
                            // After STOP or the ended state, currentUrl is empty, so a late paused
                            // ready state does not bring the notification back.
                            if (!currentUrl.isEmpty()) {
                                showNotification();
                                broadcastState(TOGGLE_PLAYBACK_PLAY);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean isVideo() {
        return currentItem != null && currentItem.type != null && currentItem.type == MediaType.Video;
    }

    public void pause() {
        if (this.player != null) {
            this.player.setPlayWhenReady(false);
        }
    }

    /**
     * Depends on audioManager, which is set in onCreate. The player is released and `currentItem`
     * is cleared.
     */
    public void stopPlayback() {
        this.stopForeground(true);
        audioManager.abandonAudioFocus(this);
        releasePlayer();
    }

    /**
     * Also true while buffering, since it checks the requested state rather than actual output.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * On a gain, play resumes the same URL if it is still ready, or re-prepares from 0 otherwise.
     * Every other change, including transient and duck losses, pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
            if (currentItem != null) {
                play(currentItem, 0);
            }
        } else { // FOCUS LOSS for ALL OTHER
            this.pause();
        }
    }

    /**
     * A fresh player is created on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        this.bound = true;
        Log.i("playerservice", "binded");
        initPlayer();
        return binder;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.binder = new LocalBinder();
        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        this.bound = true;
    }

    /**
     * Returns START_STICKY, so the system may restart the service with a null intent, which is
     * only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            Log.i("playerservice", "started with null intent");
        } else {
            if (intent.getAction().equals(ACTION_STARTFOREGROUND)) {
                Log.i("PlayerService", "Received Start Foreground Intent ");
            } else if (intent.getAction().equals(ACTION_PREV)) {
                Log.i("PlayerService", "Clicked Previous");
            } else if (intent.getAction().equals(PLAY)) {
                Log.i("PlayerService", "Clicked Play");
            } else if (intent.getAction().equals(ACTION_NEXT)) {
                Log.i("PlayerService", "Clicked Next");
            } else if (intent.getAction().equals(ACTION_STOPFOREGROUND)) {
                Log.i("PlayerService", "Received Stop Foreground Intent");
                // The service stops only if nothing is playing; otherwise the intent is ignored
                // apart from the log.
                if (!isPlaying()) {
                    stopForeground(true);
                    stopSelf();
                }
            }

            handleIntent(intent);
        }
        return START_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, for later binds. The
     * player is released here only if it is paused or stopped.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        this.bound = false;
        if (!isPlaying())
            stopPlayback();
        return true;
    }

    /**
     * The content intent opens MainActivity with `live`, the play state and the item's id as
     * extras. The fixed id 653 makes each call replace the same notification.
     */
    private void showNotification() {
        if (!stopped) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(live ? ACTION_LIVE_NOTIFICATION : ACTION_RECORDING_NOTIFICATION);
            notificationIntent.putExtra(EXTRA_LIVE, isPlaying());
            notificationIntent.putExtra("name_id", currentItem.mediaId);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setTicker(getString(R.string.app_name))
                    .setContentText(this.currentItem.title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(this.currentItem.title))
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setLargeIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true)
                    .setPriority(1);

            // A paused item shows Play and Stop buttons; a playing item shows Pause and Stop.
            if (!isPlaying()) {

                builder
                        .addAction(buildAction(R.drawable.ic_play_arrow_white_36dp_png, "Play", PLAY))
                        .addAction(buildAction(R.drawable.ic_stop_black_36dp_png, "Stop", STOP));
            } else {
                builder
                        .addAction(buildAction(R.drawable.ic_pause_white_36dp_png, "Pause", PAUSE))
                        .addAction(buildAction(R.drawable.ic_stop_black_36dp_png, "Stop", STOP));
            }

            startForeground(653, builder.build());
        }
    }

    /**
     * Filled in at runtime by onTracksChanged, and can also be read from JSON through the `type`
     * field of MediaItem.
     */
    public enum MediaType {
        Audio,
        Video
    }

    /**
     * Gson maps the JSON keys id, url, title and type onto these fields.
     */
    public static class MediaItem {

        @com.google.gson.annotations.SerializedName("id")
        public int mediaId;
        @com.google.gson.annotations.SerializedName("url")
        public volatile String url;
        @com.google.gson.annotations.SerializedName("title")
        public String title;
        @com.google.gson.annotations.SerializedName("type")
        public MediaType type;

    }

    /**
     * Gives in-process clients direct access to the running service instance.
     */
    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }
}
