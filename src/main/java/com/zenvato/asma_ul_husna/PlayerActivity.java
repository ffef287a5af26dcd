/*
 * Shows one entry from a bundled JSON array of names, with its image, and plays its audio through
 * a bound PlayerService. onCreate builds a MediaItem for the chosen entry, resolves its url in a
 * background task and stores it as the play/pause button's tag. A waiting thread then holds off
 * until the service is bound and the url is set before it starts or resyncs playback. The service
 * reports its state through local broadcasts, which the receiver routes to handlers that flip the
 * shared `playing` flag and start or stop a Handler loop refreshing the seek bar every 100 ms.
 * Binding and the receiver follow onStart/onStop, and the favorite, share and download buttons all
 * act on the same tagged item.
 */
package com.zenvato.asma_ul_husna;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.ShareEvent;
import com.crashlytics.android.answers.ContentViewEvent;
import com.zenvato.asma_ul_husna.model.Asma;
import com.zenvato.asma_ul_husna.model.Category;
import com.zenvato.asma_ul_husna.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click and seek bar listener, so one onClick dispatches on view id and the seek
 * callbacks drive seeking in the service's player.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private TextView translationText;
    private TextView durationText;
    private TextView elapsedText;

    private SeekBar seekBar;
    private boolean initialized = false;
    /**
     * The UI's view of whether playback is active. togglePlayback flips it, resetPlayback clears
     * it, onClick reads it to choose play or pause, and onBackPressed reads it to pause before
     * leaving.
     */
    private boolean playing = false;
    /**
     * Stays null until the first startProgressUpdates, which replaces it each time, so every other
     * use checks it for null.
     */
    private Handler handler;
    private ToggleButton playPauseButton;
    private ImageButton favoriteButton;
    private ImageButton shareButton;
    private ImageButton downloadButton;
    private Intent serviceIntent;
    /**
     * Assigned in onServiceConnected and not cleared on unbind, so code that needs a live binding
     * checks serviceBound as well.
     */
    public PlayerService service;
    /**
     * Volatile because the waiting thread started in onCreate reads it while onServiceConnected
     * writes it on the main thread.
     */
    private volatile boolean serviceBound;
    private ServiceConnection serviceConnection;
    private BroadcastReceiver receiver;

    /**
     * The last service item seen by onTrackChanged, kept so that a change of url can reset the UI.
     */
    private PlayerService.MediaItem currentTrack;

    static {
        // Runs once when the class loads, before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Reposts itself every 100 ms only while the tagged item is the one the service is playing.
     * Any failed check removes pending runs and returns without reposting, which ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            PlayerService.MediaItem item = (PlayerService.MediaItem) playPauseButton.getTag();

            // Items are matched by url, not by mediaId, so another track playing in the service
            // stops updates here.
            if (item == null || service == null || !service.isPlaying() || service.currentItem == null || !item.url.equals(service.currentItem.url)) {
                handler.removeCallbacks(progressUpdater);
                return;
            }

            final long duration = service.getPlayer().getDuration();
            final long currentDuration = service.getPlayer().getCurrentPosition();
            // Text and progress are updated only once the player reports a positive duration, but
            // the run is still reposted, so the display fills in when the duration becomes known.
            // Progress feeds a bar whose max is set to 100 in onCreate.
            if (duration > 0) {
                durationText.setText(AppUtils.formatDuration(duration));
                elapsedText.setText(AppUtils.formatDuration(currentDuration));
                final int progress = AppUtils.percent(currentDuration, duration);
                seekBar.setProgress(progress);
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onClick(View v) {
        // The item comes from the tag set in onCreate. It is null if onCreate failed before
        // tagging, and then every button does nothing.
        PlayerService.MediaItem item = (PlayerService.MediaItem) playPauseButton.getTag();
        switch (v.getId()) {
            case R.id.btnPlayPause:
                if (item != null) {
                    service.live = false;
                    // This only asks the service to play from position 0 or to pause. The
                    // `playing` flag and the button state change later, when the service
                    // broadcasts back.
                    if (!playing){
                        service.play(item, 0);
                    }
                    else{
                        service.pause();
                    }
                }
                break;

            case R.id.btnFavorite:
                if (item != null) {
                    // Favorites are kept in preferences under "favorites" as one JSON object keyed
                    // by the mediaId string; for example, id 5 gives key "5". Each value is the
                    // Gson JSON string of a Category holding id and title.
                    JSONObject favs = new JSONObject();
                    try {
                        if (AppUtils.isFavorite(this, item.mediaId)) {
                            favs = new JSONObject(AppUtils.getPreferences(this).getString("favorites", "{}"));
                            favs.remove(""+item.mediaId);
                            // Removing the last favorite deletes the preference key instead of
                            // storing an empty object.
                            if (favs.length() == 0)
                                AppUtils.getPreferences(this).edit().remove("favorites").apply();
                            else
                                AppUtils.getPreferences(this).edit().putString("favorites", favs.toString()).apply();
                            favoriteButton.setSelected(false);
                            showToast(getString(R.string.message_favorite_removed));
                        } else {
                            // A missing or empty stored string leaves favs as the fresh empty
                            // object, so the JSONObject constructor never parses an empty string.
                            if (!AppUtils.getPreferences(this).getString("favorites", "").isEmpty())
                                favs = new JSONObject(AppUtils.getPreferences(this).getString("favorites", ""));

                            Category category = new Category();
                            category.id = (item.mediaId);
                            category.title = (item.title);
                            favs.put(""+item.mediaId, new com.google.gson.Gson().toJson(category));

                            AppUtils.getPreferences(this).edit().putString("favorites", favs.toString()).apply();

                            showToast(getString(R.string.message_favorite_created));

                            com.crashlytics.android.answers.Answers.getInstance().logContentView(new ContentViewEvent()
                                    .putContentName(item.title)
                                    .putContentType("Favorite")
                                    .putContentId(""+item.mediaId));

                            favoriteButton.setSelected(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.btnShare:
                if (item != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The share text is built from the title, the item url and the app name. When
                    // the entry is downloaded, that url is the local file path set in onCreate.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, item.title, item.url, getString(R.string.app_name)));
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
                    com.crashlytics.android.answers.Answers.getInstance().logShare(new ShareEvent()
                            .putMethod("App")
                            .putContentId("" + item.mediaId)
                            .putContentName(item.title)
                            .putContentType("Audio"));
                }
                break;

            case R.id.btnDownload:
                // Without storage permission, a download click does nothing at all.
                if (item != null && AppUtils.hasStoragePermissions(this)) {

                    // For a known download, the status string is matched by substring. Success
                    // disables and dims the button, a cancel re-enables it at full alpha, other
                    // non-empty text is shown as progress, and an empty status shows nothing.
                    if (AppUtils.isDownloading(this, item.mediaId)) {
                        String status = AppUtils.getDownloadStatus(this, item.mediaId);
                        if (status.contains("STATUS_SUCCESSFUL")) {
                            Toast.makeText(this, getString(R.string.message_download_complete, getString(R.string.app_name), item.title), Toast.LENGTH_LONG).show();
                            downloadButton.setColorFilter(null);
                            downloadButton.setEnabled(false);
                            downloadButton.setAlpha(0.5f);
                        } else if (status.contains("STATUS_CANCELED")) {
                            Toast.makeText(this, getString(R.string.message_download_canceled, getString(R.string.app_name), item.title), Toast.LENGTH_LONG).show();
                            downloadButton.setColorFilter(null);
                            downloadButton.setEnabled(true);
                            downloadButton.setAlpha(1f);
                        } else if (!status.isEmpty()) {
                            Toast.makeText(this, getString(R.string.message_download_inprogress, status), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        startDownload(item);
                    }
                }

                break;
        }

    }

    /**
     * If storage is not ready, only an information dialog is shown. Otherwise the download starts
     * and the button gets the accent tint, the same tint onCreate applies to a download already
     * running.
     */
    private void startDownload(final PlayerService.MediaItem item) {
        if (!AppUtils.isStorageReady(this)) {
            new AlertDialog.Builder(this).setTitle("Storage").setMessage(getString(R.string.storage_unmount)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            AppUtils.startDownload(this, item);
            downloadButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.colorAccent));
            com.crashlytics.android.answers.Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(item.title)
                    .putContentType("Download")
                    .putContentId(""+item.mediaId));
        }
    }

    private void showToast(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra defaults to 1 and is used directly as the array index and the "<index>.gif"
        // asset name. It is also compared with the service's mediaId further down, so resuming the
        // current track relies on the index equalling the item's id.
        final int index = getIntent().getIntExtra("name_id", 1);

        try {
            // The whole array is parsed on every launch. An index out of range or bad JSON jumps
            // to the outer catch, so none of the later setup, including the buttons and service
            // start, runs.
            InputStream asmaJson = getResources().openRawResource(R.raw.asma_json);
            JSONArray arrObj = new JSONArray(org.apache.commons.io.IOUtils.toString(asmaJson, "UTF-8"));
            asmaJson.close();
            final Asma asma = new com.google.gson.Gson().fromJson(arrObj.get(index).toString(), Asma.class);

            final PlayerService.MediaItem item = new PlayerService.MediaItem();
            item.mediaId = asma.id;

            // item.url stays null until this task finishes, and the waiting thread below relies on
            // that null.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    if(AppUtils.isDownloaded(PlayerActivity.this, asma.id)){
                        item.url = AppUtils.getDownloadedFilePath(PlayerActivity.this, "" + asma.id);
                    }else{
                        // Streaming url is the selected language's audio base url plus id plus ".mp3",
                        // e.g. id 5 gives audio + "5.mp3"; a downloaded file always takes
                        // precedence.
                        item.url = AppUtils.getSelectedLanguage(PlayerActivity.this).audio + asma.id + ".mp3";
                    }
                    return null;
                }
            }.execute();

            // An empty roman form leaves only the english text; otherwise roman "X" and english
            // "Y" give "X - Y".
            item.title = (asma.roman.isEmpty()? asma.english : asma.roman+" - "+asma.english);

            setTitle(asma.roman);

            try {
                int scrWidth = getResources().getDisplayMetrics().widthPixels;
                // The width is in raw pixels. Wide screens decode the asset and draw it at the
                // origin of a new ARGB_8888 bitmap, while narrower ones load it directly as a
                // Drawable.
                if(scrWidth>=600) {
                    InputStream is = getAssets().open(index + ".gif");
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    is.close();
                    Canvas canvas;
                    Bitmap newbm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(newbm);
                    canvas.drawBitmap(bm, 0, 0, null);

                    ((ImageView) findViewById(R.id.asmaimageview))
                            .setImageBitmap(newbm);
                }
                else{
                    InputStream is = getAssets().open(index + ".gif");
                    ((ImageView) findViewById(R.id.asmaimageview))
                            .setImageDrawable(Drawable.createFromStream(is, null));
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                com.crashlytics.android.Crashlytics.logException(e);
            }

            translationText = (TextView) findViewById(R.id.translation);
            translationText.setText(item.title);

            durationText = (TextView) findViewById(R.id.duration);
            elapsedText = (TextView) findViewById(R.id.time_elapsed);
            playPauseButton = (ToggleButton) findViewById(R.id.btnPlayPause);
            playPauseButton.setOnClickListener(this);
            // The tag is how onClick and progressUpdater find the item, so it must be set before
            // any click or update runs.
            playPauseButton.setTag(item);

            favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
            favoriteButton.setOnClickListener(this);
            favoriteButton.setSelected(AppUtils.isFavorite(this, item.mediaId));

            shareButton = (ImageButton) findViewById(R.id.btnShare);
            shareButton.setOnClickListener(this);

            downloadButton = (ImageButton) findViewById(R.id.btnDownload);
            downloadButton.setOnClickListener(this);

            // The dialog cannot be dismissed without choosing. Ok requests both storage
            // permissions with request code 1, and Cancel disables and dims the download button.
            if (!AppUtils.hasStoragePermissions(this)) {
                new AlertDialog.Builder(this)
                        .setTitle("Storage")
                        .setMessage(getString(R.string.permission_storage_message, getResources().getString(R.string.app_name)))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                android.support.v4.app.ActivityCompat.requestPermissions(PlayerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                downloadButton.setEnabled(false);
                                downloadButton.setAlpha(0.5f);
                                dialog.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }

            // With max 100, progress is a percentage of the duration. The bar stays disabled until
            // togglePlayback or showBuffering enables it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            seekBar.setMax(100);
            seekBar.setEnabled(false);
            seekBar.setOnSeekBarChangeListener(this);

            serviceIntent = new Intent(this, PlayerService.class);
            // This action puts the service in the foreground. onDestroy reuses the same intent
            // with the matching stop action.
            serviceIntent.setAction("com.zenvato.asma_ul_husna.playerservice.action.startforeground");
            startService(serviceIntent);

            if(AppUtils.isStorageReady(this)){
                //Check if already downloaded
                if(AppUtils.isDownloaded(this, item.mediaId)){
                    downloadButton.setEnabled(false);
                    downloadButton.setAlpha(0.5f);
                }
                else{
                    if (AppUtils.isDownloading(this, item.mediaId)) {
                        downloadButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(this, R.color.colorAccent));
                    }
                }
            }

            //Wait for serviceBound and the url
            new Thread(new Runnable() {
                public void run() {
                    // The loop spins without sleeping until the service is bound and the
                    // background task has set the url, and only then posts to the UI thread.
                    while (!serviceBound || item.url == null) {}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the service already holds this entry (its mediaId compared with
                            // the index) and is playing, only the UI is synced: togglePlayback
                            // turns `playing` from false to true without restarting. In every
                            // other case a simulated click asks the service to play from 0.
                            if(service.currentItem != null && service.currentItem.mediaId == index) {
                                if (service.isPlaying()) {
                                    togglePlayback();
                                } else {
                                    playPauseButton.performClick();
                                }
                            }else{
                                playPauseButton.performClick();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception ex) {
            com.crashlytics.android.Crashlytics.logException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The same intent is sent again with the stop action, so the service leaves the foreground
        // state started in onCreate.
        serviceIntent.setAction("com.zenvato.asma_ul_husna.playerservice.action.stopforeground");
        startService(serviceIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        // Returns true for every item, including ones with no case.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(service != null && service.currentItem != null && service.getPlayer() != null) {
            // The elapsed text follows the thumb, including while the user drags, by turning the
            // percentage back into milliseconds of the current duration.
            elapsedText.setText(AppUtils.formatDuration(AppUtils.percentToDuration(seekBar.getProgress(), service.getPlayer().getDuration())));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the updater during a drag so its 100 ms runs do not move the thumb under the
        // user's finger.
        if(service != null && service.currentItem != null && handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(service != null && service.currentItem != null && service.getPlayer() != null){
            if(handler != null) {
                handler.removeCallbacks(progressUpdater);
            }

            long duration =  service.getPlayer().getDuration();
            long milis = AppUtils.percentToDuration(seekBar.getProgress(), duration);
            // Seeks to the position matching the dropped percentage, then restarts the updater
            // with a fresh Handler.
            service.getPlayer().seekTo(milis);
            startProgressUpdates();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding happens only if not already bound, and the receiver is registered each time the
        // activity becomes visible.
        if (!serviceBound) bindToService();
        registerReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            // Video items are paused when the activity stops, while other items keep playing in
            // the service. Unbinding clears the flag, but the service reference stays.
            if(service.isVideo()){
                service.pause();
            }
            unbindService(serviceConnection);
            serviceBound = false;
        }

        unregisterReceiver();
    }

    private void bindToService() {
        // A new connection object is created for each bind, and it is the one onStop later
        // unbinds.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {

                PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) binder;
                service = localBinder.getService();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showBuffering() {
        // Buffering is shown as an indeterminate bar only while the UI already considers itself
        // playing.
        if(serviceBound && playing){
            seekBar.setEnabled(true);
            seekBar.setIndeterminate(true);
        }
    }

    private void onTrackChanged(){
        // If the url differs from the last track, the UI is reset first, which sets playing to
        // false, and togglePlayback then sets it back to true. For example, playing true with a
        // new url goes reset → false → toggle → true, so a track change always ends with the UI
        // playing.
        if(serviceBound && service.currentItem != null){
            if(currentTrack != null && !currentTrack.url.equals(service.currentItem.url)){
                resetPlayback();
            }
            currentTrack = service.currentItem;
            com.crashlytics.android.answers.Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(currentTrack.title)
                    .putContentType("Audio")
                    .putContentId(""+currentTrack.mediaId));

            if(playing){
                seekBar.setIndeterminate(false);
                startProgressUpdates();
            }
            else{
                togglePlayback();
            }
        }
    }

    /**
     * Flips `playing` through togglePlayback rather than setting it, and only while bound.
     */
    private void onPlaybackStarted(){
        if(serviceBound) {
            togglePlayback();}
    }

    private void onPlaybackPaused(){
        if(serviceBound) {
            resetPlayback();
        }
    }

    /**
     * Shows an error toast, then resets the UI whether or not the service is bound.
     */
    private void onPlaybackError(){
        showToast(getString(R.string.error_loading_media));
        resetPlayback();
    }

    /**
     * Sets the fields directly rather than flipping them, so repeated calls leave the same zeroed
     * state.
     */
    private void resetPlayback(){
        playing = false;
        if(handler != null){
            handler.removeCallbacks(progressUpdater);
        }

        seekBar.setEnabled(false);
        seekBar.setIndeterminate(false);
        seekBar.setProgress(0);
        elapsedText.setText("0:00");
        durationText.setText("0:00");
        playPauseButton.setChecked(false);
    }

    /**
     * The seek bar's enabled state, the button's checked state and the title view's selected state
     * all follow the new value of `playing`.
     */
    private void togglePlayback(){
        playing = !playing;
        seekBar.setEnabled(playing);
        seekBar.setIndeterminate(false);
        playPauseButton.setChecked(playing);
        translationText.setSelected(playing);
        if(playing){
            startProgressUpdates();
        }
        else{
            stopProgressUpdates();
        }
    }

    private void stopProgressUpdates(){
        if(handler != null)
            handler.removeCallbacks(progressUpdater);
    }

    private void startProgressUpdates(){
        // Replaces the stored handler with one on the calling thread's looper, then schedules the
        // first run after 100 ms.
        handler = new Handler();
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 100);
    }

    public void registerReceiver(){
        Log.i("broadcast","registered");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null){
                    // A missing extra reads as 0. The literal 861 is handled the same way as
                    // DESTROY_PLAYER, by onPlaybackPaused.
                    switch (intent.getIntExtra("com.zenvato.asma_ul_husna.playerservice.message", 0)){
                        case PlayerService.TOGGLE_PLAYBACK_PLAY:
                            onPlaybackStarted();
                            break;
                        case 861:
                            onPlaybackPaused();
                            break;
                        case PlayerService.LOADING:
                            showBuffering();
                            break;
                        case PlayerService.DESTROY_PLAYER:
                            onPlaybackPaused();
                            break;
                        case PlayerService.SONG_PLAYING:
                            onTrackChanged();
                            break;
                        case PlayerService.RECORDING_PLAYBACK_FINISHED:
                            onPlaybackError();
                            break;
                    }
                }
            }
        };
        // Through LocalBroadcastManager, only in-process broadcasts with this action reach the
        // receiver. unregisterReceiver removes it in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.zenvato.asma_ul_husna.playerservice.recording"));
    }

    public void unregisterReceiver(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onBackPressed() {
        // If playing, a click on the play button sends the service a pause request before the
        // activity finishes.
        if(playing)
            playPauseButton.callOnClick();
        super.onBackPressed();
    }
}
