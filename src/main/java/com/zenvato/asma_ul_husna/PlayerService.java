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
import android.support.v4.a.aa;
import android.util.Log;

import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.f_2;
import com.google.android.exoplayer2.g.b.h;
import com.google.android.exoplayer2.g.g;
import com.google.android.exoplayer2.g.l;
import com.google.android.exoplayer2.j.f;
import com.google.android.exoplayer2.j.k;
import com.google.android.exoplayer2.j.m;
import com.google.android.exoplayer2.j.q;
import com.google.android.exoplayer2.k.u;
import com.google.android.exoplayer2.r;
import com.google.android.exoplayer2.s;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, e_2.a_2 {
    public static final String BROADCAST_ACTION_RECORDING = "com.zenvato.asma_ul_husna.playerservice.recording";
    public static final String BROADCAST_ACTION_LIVE = "com.zenvato.asma_ul_husna.playerservice.live";
    public static final String ACTION_LIVE_NOTIFICATION = "com.zenvato.asma_ul_husna.playerservice.action.live.notification";
    public static final String ACTION_RECORDING_NOTIFICATION = "com.zenvato.asma_ul_husna.playerservice.action.recording.notification";
    public static final String STOP = "com.zenvato.asma_ul_husna.playerservice.action.stop";
    public static final String PLAY = "com.zenvato.asma_ul_husna.playerservice.action.play";
    public static final String PAUSE = "com.zenvato.asma_ul_husna.playerservice.action.pause";

    public static final String EXTRA_MESSAGE = "com.zenvato.asma_ul_husna.playerservice.message";
    public static final String EXTRA_LIVE = "com.zenvato.asma_ul_husna.playerservice.isplaying";

    private static final String ACTION_STARTFOREGROUND = "com.zenvato.asma_ul_husna.playerservice.action.startforeground";
    protected static final String ACTION_PREV = "com.zenvato.asma_ul_husna.playerservice.action.prev";
    protected static final String ACTION_NEXT = "com.zenvato.asma_ul_husna.playerservice.action.next";
    private static final String ACTION_STOPFOREGROUND = "com.zenvato.asma_ul_husna.playerservice.action.stopforeground";

    //player events
    public static final int PLAY_VIDEO = 593;
    public static final int DESTROY_PLAYER = 924;
    public static final int CHANGE_TO_LIVE = 963;
    public static final int TOGGLE_PLAYBACK_PLAY = 160;
    public static final int LOADING = 888;
    public static final int STOP_SONG_FINISHED = 949;
    public static final int STOP_VIDEO_FINISHED = 112;
    public static final int RECORDING_PLAYBACK_FINISHED = 714;
    public static final int LIVE_PLAYBACK_FINISHED = 713;
    public static final int NO_LIVE_AVAILABLE = 308;
    private static PlayerService instance = null;
    public boolean live = false;
    public boolean stopped = false;
    public MediaItem currentItem;
    f.a_2 dataSourceFactory;
    private r player;
    private com.google.android.exoplayer2.i.c_2 trackSelector;
    private String currentUrl = "";
    private IBinder binder;
    private AudioManager audioManager;
    private boolean bound;

    private aa.a_2 buildAction(int icon, String text, String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return new aa.a_2.a_3(icon, text, pendingIntent).a();
    }

    public static PlayerService getInstance() {
        return instance;
    }

    private void broadcastState(int task) {

        Intent localIntent = new Intent(live ? BROADCAST_ACTION_LIVE : BROADCAST_ACTION_RECORDING);
        localIntent.putExtra(EXTRA_MESSAGE, task);
        android.support.v4.b.c_2.a(this).a(localIntent);
    }


    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case PLAY:
                if (currentItem != null) {
                    play(currentItem, 0);
                }
                break;
            case PAUSE:
                this.pause();
                break;
            case STOP:
                clearForeground();
                broadcastState(DESTROY_PLAYER);
                stopPlayback();
                live = false;
                if (!bound && !MainActivity.isResumed) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                break;
            default:
                break;
        }
    }

    private void initPlayer() {
        // Measures bandwidth during playback.
        k bandwidthMeter = new k();
        // Produces DataSource instances through which media data is loaded.
        dataSourceFactory = new m(this,
                u.a(this, "ZenvatoLive"),
                bandwidthMeter);
        // Tracks which handles playback of a given media period
        com.google.android.exoplayer2.i.a_2.a_3 videoTrackSelectionFactory =
                new com.google.android.exoplayer2.i.a_2.a_3(bandwidthMeter);
        trackSelector =
                new com.google.android.exoplayer2.i.c_2(videoTrackSelectionFactory);
        // loadcontrol for downloading data during playback
        com.google.android.exoplayer2.c_2 loadControl = new com.google.android.exoplayer2.c_2();

        // provide exoplayer
        this.player = f_2.a(this, trackSelector, loadControl);
        this.player.a(this); // for callbacks
    }

    private void releasePlayer() {
        if (player != null) {
            player.c();
            player = null;
            trackSelector = null;
            currentItem = null;
        }
    }

    private void clearForeground() {
        currentUrl = "";
        this.stopForeground(true);
        if (player != null) {
            player.a(false);
        }
    }

    private boolean requestAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == this.audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void play(MediaItem item, int resumePosition) {
        if (player == null)
            initPlayer();
        String url = item.url;
        // 3: player is ready
        if (currentUrl.equals(url) && player.a() == 3) {
            if (requestAudioFocus()) {
                player.a(true);
            }
        } else {
            this.stopForeground(true);
            currentUrl = url;

            currentItem = item;
            g source;
            if (live) {
                source = new h(Uri.parse(url), dataSourceFactory, null, null);
            } else {
                // Produces Extractor instances for parsing the media data.
                com.google.android.exoplayer2.d.c_2 extractorsFactory = new com.google.android.exoplayer2.d.c_2();
                // Request song file
                source = new com.google.android.exoplayer2.g.e_2(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null);
            }
            if (requestAudioFocus()) {
                player.a(source, true, true);
                if (resumePosition > 0)
                    player.a(resumePosition);
                player.a(true);
            }
        }
    }

    @Override
    public void g() {
    }

    @Override
    public void a(final d_2 error) {
        String errorString = null;
        int state = RECORDING_PLAYBACK_FINISHED;
        // 1: renderer error
        if (error.a == 1) {
            Exception cause = error.a();
            if (cause instanceof com.google.android.exoplayer2.e.b_2.a_2) {
                com.google.android.exoplayer2.e.b_2.a_2 decoderInitializationException =
                        (com.google.android.exoplayer2.e.b_2.a_2) cause;
                if (decoderInitializationException.c == null) {
                    if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.e.d_2.b_2) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.b) {
                        errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.a);
                    } else {
                        errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.a);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.c);
                }
            }
        // 0: source error
        } else if (error.a == 0) {

            if (error.getCause() instanceof q.e_2 && ((q.e_2) error.getCause()).c == 404) {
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
        this.stopForeground(true);
        this.player.a(false); // pause playback
        live = false;
    }

    @Override
    public void a(l trackGroups, com.google.android.exoplayer2.i.g trackSelections) {
        com.google.android.exoplayer2.i.e_2.a_2 trackInfo = trackSelector.a();
        if (trackInfo != null && currentItem != null) {
            // renderer 2 (video) reporting support 3 means a playable video track
            currentItem.type = trackInfo.b(2) == 3 ? MediaType.Video : MediaType.Audio;
        }
    }

    @Override
    public void a(s timeline, Object manifest) {

    }

    @Override
    public void a(boolean isLoading) {
        Log.d("player", isLoading ? "loading" : "loaded");
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {

        Log.i("statechanged", "" + playbackState);
        switch (playbackState) {
            case 2: // buffering
                broadcastState(LOADING);
                break;
            case 4: // ended
                clearForeground();
                stopPlayback();
                broadcastState(live ? CHANGE_TO_LIVE : DESTROY_PLAYER);
                live = false;
                break;
            case 3: // ready
                if (currentItem.type != null) { // video or audio file has initialized

                    if (isPlaying()) { // start or resume

                        if (isVideo()) {
                            this.stopForeground(true);
                            broadcastState(PLAY_VIDEO);
                        } else {
                            showNotification();
                            broadcastState(STOP_SONG_FINISHED);

                        }
                    } else { // paused

                        if (isVideo()) {
                            this.stopForeground(true);
                            broadcastState(STOP_VIDEO_FINISHED);
                        } else {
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
            this.player.a(false);
        }
    }

    public void stopPlayback() {
        this.stopForeground(true);
        releasePlayer();
    }

    public boolean isPlaying() {
        return player != null && player.b();
    }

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

    @Override
    public IBinder onBind(Intent intent) {
        this.bound = true;
        Log.i("playerservice", "binded");
        initPlayer();
        return binder;
    }

    public r getPlayer() {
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
                if (!isPlaying()) {
                    stopForeground(true);
                    stopSelf();
                }
            }

            handleIntent(intent);
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        this.bound = false;
        if (!isPlaying())
            stopPlayback();
        return true;
    }

    private void showNotification() {
        if (!stopped) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(live ? ACTION_LIVE_NOTIFICATION : ACTION_RECORDING_NOTIFICATION);
            notificationIntent.putExtra(EXTRA_LIVE, isPlaying());
            notificationIntent.putExtra("name_id", currentItem.mediaId);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            aa.c_2 builder = new aa.c_2(this)
                    .a(getString(R.string.app_name))
                    .c(getString(R.string.app_name))
                    .b(this.currentItem.title)
                    .a(new aa.b_2()
                            .a(this.currentItem.title))
                    .a(R.mipmap.notification_icon)
                    .a(icon)
                    .a(pendingIntent)
                    .a(true)
                    .b(1);

            if (!isPlaying()) {

                builder
                        .a(buildAction(R.drawable.ic_play_arrow_white_36dp_png, "Play", PLAY))
                        .a(buildAction(R.drawable.ic_stop_black_36dp_png, "Stop", STOP));
            } else {
                builder
                        .a(buildAction(R.drawable.ic_pause_white_36dp_png, "Pause", PAUSE))
                        .a(buildAction(R.drawable.ic_stop_black_36dp_png, "Stop", STOP));
            }

            startForeground(653, builder.a());
        }
    }

    public enum MediaType {
        Audio,
        Video
    }

    public static class MediaItem {

        @com.google.a.a.c_2(a = "id")
        public int mediaId;
        @com.google.a.a.c_2(a = "url")
        public String url;
        @com.google.a.a.c_2(a = "title")
        public String title;
        @com.google.a.a.c_2(a = "type")
        public MediaType type;

    }

    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }
}
