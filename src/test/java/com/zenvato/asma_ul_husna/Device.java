package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device's part in the tests: the system starts and binds PlayerService and delivers
 * the intents sent to it, MediaPlayer knows each media's length, time passes.
 */
class Device {
    static final int MEDIA_LENGTH_MS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final PlayerService service;
    /** Runs the AsyncTasks' background work, so that time passes only once that work is done. */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private int startId;
    private ActivityController<MainActivity> main;

    Device() {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0));
        service = Robolectric.buildService(PlayerService.class).create().get();
        ComponentName name = new ComponentName(app, PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    void grantStorage() {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        run(300);
        return main.get();
    }

    /** The list comes back to the front, as after back in the screen above it. */
    MainActivity backToList() {
        main.pause().resume();
        run(300);
        return main.get();
    }

    /** Starts the activity that the app asked for last, as the system would. */
    <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run(300);
        return activity;
    }

    /** Lets time pass: background threads run, the intents sent to the service arrive, posted work runs. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                background.submit(() -> { }).get();
                Thread.sleep(5);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }
}
