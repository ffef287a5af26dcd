/*
 * Plays one bundled recording of the names and moves a web-based coverflow in step with it.
 * onCreate loads the raw JSON list, adds title and image fields to each entry, and gives it to the
 * page through the Android bridge. The play/pause toggle asks the bound PlayerService to play or
 * pause, and the service answers through local broadcasts. Those broadcasts flip the playing flag
 * and start or stop a ticker that runs every 10 ms on a Handler. The ticker compares the player
 * position with a window built from the entries' audio_position values and calls the page's next()
 * once per window, while the page reports its index back through onNext. onStart binds and
 * registers the receiver; onStop saves the position, unbinds and unregisters.
 */
package com.zenvato.asma_ul_husna;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.ContentViewEvent;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverflowActivity extends AppCompatActivity {
    private ImageButton closeButton;
    private ToggleButton playPauseButton;
    public PlayerService player;
    /**
     * Written by the service callbacks on the main thread and read in a loop by the thread started
     * in onStart, so it is volatile to make the change visible there.
     */
    private volatile boolean serviceBound;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    private WebView webView;
    private boolean playing = false;
    /**
     * Player position saved in onStop when the screen is left mid-playback; the next toggle click
     * passes it to play once and resets it to 0.
     */
    int resumePosition = 0;
    /**
     * Index last reported by the page through onNext; the ticker counts it from the end of the
     * playlist.
     */
    int nextIndex = 0;
    /**
     * Start and end of the current window in player position units. Both begin at 0, so the first
     * tick takes the ">= segmentEnd" branch and loads the first real window.
     */
    long segmentStart = 0;
    long segmentEnd = 0;
    /**
     * Set once next() has been sent for the current window so the page moves only once per window;
     * cleared when the window advances.
     */
    boolean nextRequested = false;
    JSONArray playlist;
    private PlayerService.MediaItem currentTrack;
    private BroadcastReceiver receiver;
    private Handler handler;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void bindPlayerService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                PlayerService.LocalBinder b = (PlayerService.LocalBinder) binder;
                player = b.getService();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void onTrackChanged() {
        // On a SONG_PLAYING broadcast, a URL different from the tracked one stops playback and
        // leaves the screen. Otherwise the item is recorded, a content-view event is logged, and
        // the ticker starts, with playing switched to true first if it was false.
        if (serviceBound && player.currentItem != null) {
            if (currentTrack != null && !currentTrack.url.equals(player.currentItem.url)) {
                stopPlayback();
            }
            currentTrack = player.currentItem;
            com.crashlytics.android.answers.Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(currentTrack.title)
                    .putContentType("Audio")
                    .putContentId("" + currentTrack.mediaId));
            if (playing) {
                startProgressTicker();
            } else {
                togglePlayback();
            }
        }
    }

    private void onPlaybackResumed() {
        if (serviceBound) {
            togglePlayback();
        }
    }

    private void onPlaybackPaused() {
        if (serviceBound) {
            stopPlayback();
        }
    }

    private void onMediaError() {
        showToast(getString(R.string.error_loading_media));
        stopPlayback();
    }

    private void stopPlayback() {
        // playing is cleared before onBackPressed so that onBackPressed does not click the toggle
        // again and send another pause to the service.
        playing = false;
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
        playPauseButton.setChecked(false);
        onBackPressed();
    }

    private void togglePlayback() {
        // Changes only local state and the button's checked look; calls to the service are made by
        // the toggle's click listener.
        playing = !playing;
        playPauseButton.setChecked(playing);
        if (playing) {
            startProgressTicker();
        } else {
            stopProgressTicker();
        }
    }

    private void stopProgressTicker() {
        if (handler != null) {
            handler.removeCallbacks(progressTicker);
        }
    }

    private void startProgressTicker() {
        // Posts the ticker 10 ms later on a Handler created for the calling thread's looper; the
        // stop paths remove it through this same field.
        handler = new Handler();
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 10);
    }

    // Advances the coverflow in step with the audio position of each name.
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Ends the loop unless the service is playing the same URL the toggle's tag holds, so
            // the coverflow follows only this screen's recording.
            PlayerService.MediaItem tag = (PlayerService.MediaItem) playPauseButton.getTag();
            if (tag == null ||
                    player == null ||
                    !player.isPlaying()
                    || player.currentItem == null
                    || !tag.url.equals(player.currentItem.url)) {
                handler.removeCallbacks(progressTicker);
                return;
            }
            // Counts the page index from the end. With 5 entries, nextIndex 0 gives 5, which fails
            // the check below and returns without reposting, ending the loop; nextIndex 5 gives
            // position 0.
            int nextIndex = playlist.length() - CoverflowActivity.this.nextIndex;
            if (nextIndex + 1 > playlist.length()) {
                return;
            }
            try {
                // Inside the window and not yet requested, the page is advanced once. At or past
                // its end, the next window is read from the entry at this position and the one
                // after it. For example, values 12000 and 15500 give a window from 12000 to 15500.
                if (player.getPlayer().getCurrentPosition() > segmentStart && player.getPlayer().getCurrentPosition() < segmentEnd && !nextRequested) {
                    webView.loadUrl("javascript: next()");
                    nextRequested = true;
                } else if (player.getPlayer().getCurrentPosition() >= segmentEnd) {
                    nextRequested = false;
                    segmentStart = ((JSONObject)playlist.get(nextIndex)).getLong("audio_position");
                    // The last entry has no next entry, so its window closes 60 units after its
                    // start.
                    if (nextIndex + 1 == playlist.length()) {
                        segmentEnd = segmentStart + 60;
                    } else {
                        segmentEnd = ((JSONObject)playlist.get(nextIndex + 1)).getLong("audio_position");
                    }
                }
            } catch (JSONException e) {
                System.out.println(e.getLocalizedMessage());
            }
            // Reschedules itself every 10 ms while the checks above pass.
            handler.postDelayed(this, 10);
        }
    };
    private boolean autoPlay = false;

    public void registerPlaybackReceiver() {
        Log.i("broadcast", "registered");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // Codes not listed, including the default 0 for a missing extra, are ignored.
                    // The literal 861 and DESTROY_PLAYER both go to onPlaybackPaused, and
                    // RECORDING_PLAYBACK_FINISHED is shown as a loading error.
                    switch (intent.getIntExtra("com.zenvato.asma_ul_husna.playerservice.message", 0)) {
                        case PlayerService.TOGGLE_PLAYBACK_PLAY:
                            onPlaybackResumed();
                            break;
                        case 861:
                            onPlaybackPaused();
                            break;
                        case PlayerService.SONG_PLAYING:
                            onTrackChanged();
                            break;
                        case PlayerService.DESTROY_PLAYER:
                            onPlaybackPaused();
                            break;
                        case PlayerService.RECORDING_PLAYBACK_FINISHED:
                            onMediaError();
                            break;
                    }
                }
            }
        };
        // Listens only to in-process broadcasts with the recording action; it is paired with
        // unregisterPlaybackReceiver in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver,
                new IntentFilter("com.zenvato.asma_ul_husna.playerservice.recording"));
    }

    public void unregisterPlaybackReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // While playing, the toggle is clicked first so the service is paused before the activity
        // finishes.
        if (playing) {
            playPauseButton.callOnClick();
        }
        super.onBackPressed();
    }

    /**
     * Exposed to the page's JavaScript as the global "Android". Its methods are called off the UI
     * thread, so onNext and play post their work to the WebView's thread.
     */
    public class WebBridge {
        Context context;

        WebBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public String getConfig() {
            String asma = "";
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (metrics.widthPixels < 600) {
                int height = (int) getResources().getDimension(R.dimen.cover_height);
                int width = (int) getResources().getDimension(R.dimen.cover_width);
            }

            try {
                JSONObject config = new JSONObject();
                config.put("height", 200);
                config.put("width", 200);
                config.put("asma", playlist.toString());
                asma = config.toString();
            } catch (Exception e) {
                System.out.println(e.getLocalizedMessage());
            }
            return asma;
        }

        @JavascriptInterface
        public void onNext(final int index) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    nextIndex = index;
                }
            });
        }

        @JavascriptInterface
        public void play() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    autoPlay = true;
                    playPauseButton.performClick();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_coverflow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webView = (WebView) findViewById(R.id.web_coverflow);
        webView.setWebContentsDebuggingEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.clearCache(true);
        webView.addJavascriptInterface(new WebBridge(this), "Android");
        // Consumes every touch so the coverflow cannot be swiped; it moves only through next()
        // calls from the ticker.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        try {
            InputStream asmaJson = getResources().openRawResource(R.raw.asma_json);
            playlist = new JSONArray(IOUtils.toString(asmaJson, "UTF-8"));
            asmaJson.close();
            // Drops the first JSON entry, so indexes used by the ticker and the page start at the
            // raw file's second entry.
            playlist.remove(0);
            for (int i = 0; i < playlist.length(); i++) {
                JSONObject asma = (JSONObject) playlist.get(i);
                // Adds the fields the page shows. An id of 7 gives the image "../../7.gif",
                // resolved against the base URL below.
                asma.put("title", asma.getString("roman") + " - " + asma.getString("english"));
                asma.put("image", "../../" + asma.getInt("id") + ".gif");
            }
            InputStream inputStream = getAssets().open("web/coverflow/coverflow.html");
            // The base URL lets relative paths in the HTML and in the image fields resolve inside
            // the assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/web/coverflow/",
                    IOUtils.toString(inputStream, "UTF-8"), "text/html", "utf-8", null);
            inputStream.close();
        } catch (Exception e) {
            System.out.println(e.getLocalizedMessage());
        }
        closeButton = (ImageButton) findViewById(R.id.close_coverflow);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        playPauseButton = (ToggleButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until the service is bound. The button's state is not changed here;
                // it follows the broadcasts the service sends back.
                PlayerService.MediaItem asma = (PlayerService.MediaItem) playPauseButton.getTag();
                if (asma != null && serviceBound && player != null) {
                    player.stopped = true;
                    if (!playing) {
                        // A position saved in onStop is used once and then cleared, so later plays
                        // start at 0.
                        if (resumePosition > 0) {
                            player.play(asma, resumePosition);
                            resumePosition = 0;
                        } else {
                            player.play(asma, 0);
                        }
                    } else {
                        player.pause();
                    }
                }
            }
        });
        // This is the only item the screen plays, and it is stored as the toggle's tag. The ticker
        // matches the service's current item to it by URL, and onStart matches it by mediaId 786.
        PlayerService.MediaItem asma = new PlayerService.MediaItem();
        asma.mediaId = 786;
        asma.url = "file:///android_asset/asma.mp3";
        asma.title = getString(R.string.app_name);
        playPauseButton.setTag(asma);

        serviceIntent = new Intent(this, PlayerService.class);
        // Starts the service with the foreground action; onDestroy sends the stop-foreground
        // action through the same intent.
        serviceIntent.setAction("com.zenvato.asma_ul_husna.playerservice.action.startforeground");
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceIntent.setAction("com.zenvato.asma_ul_husna.playerservice.action.stopforeground");
        startService(serviceIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (!serviceBound) {
            bindPlayerService();
        }
        registerPlaybackReceiver();
        // Waits off the main thread until onServiceConnected sets serviceBound. Then, on the UI
        // thread, it either marks the screen as playing when the service already holds the mediaId
        // 786 item, or clicks play if the page asked for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serviceBound) {}
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player.currentItem != null && player.currentItem.mediaId == 786) {
                            togglePlayback();
                        } else if (autoPlay) {
                            playPauseButton.performClick();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onStop() {
        if (serviceBound) {
            if (player.isPlaying()) {
                // Saves the position, then clicks the toggle to pause the service. playing is
                // cleared directly here because the receiver is unregistered just below.
                resumePosition = (int) player.getPlayer().getCurrentPosition();
                playPauseButton.callOnClick();
                playing = false;
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }
        unregisterPlaybackReceiver();
        super.onStop();
    }
}
