/*
 * Checks how the service reacts to what arrives outside the player screen. The foreground
 * notification's actions pause, resume and stop playback, and its content intent reopens the name
 * through MainActivity. Audio focus loss and gain pause and resume playback. A data source that
 * throws shows an error toast and leaves the player screen stopped and reset.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The notification's controls, audio focus and a failing source. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobTest {

    /**
     * Reads an action from the last foreground notification and checks its title, so a change in
     * the order of the actions fails here.
     */
    private static Notification.Action action(Device device, int index, String title) {
        Notification.Action action = shadowOf(device.service).getLastForegroundNotification().actions[index];
        assertEquals(title, action.title.toString());
        return action;
    }

    @Test
    public void notificationControlsActOnThePlayerAndOpenTheName() throws Exception {
        Device device = new Device();
        device.grantStorage();
        PlayerJobTest.openFromList(device, 5);
        device.run(500);

        // Action 0 is "Pause" while playing and becomes "Play" once paused.
        action(device, 0, "Pause").actionIntent.send();
        device.run(300);
        assertFalse(device.service.isPlaying());
        action(device, 0, "Play").actionIntent.send();
        device.run(300);
        assertTrue(device.service.isPlaying());

        // The content intent starts MainActivity with "name_id", which in turn starts
        // PlayerActivity for name 5. Hence two opens in a row.
        shadowOf(device.service).getLastForegroundNotification().contentIntent.send();
        device.open(MainActivity.class);
        PlayerActivity player = device.open(PlayerActivity.class);
        assertEquals("As-Salam - The Source of Peace", ((TextView) player.findViewById(R.id.translation)).getText().toString());

        // "Stop" releases the player, so getPlayer() returns null, and the service leaves the
        // foreground.
        action(device, 1, "Stop").actionIntent.send();
        device.run(300);
        assertNull(device.service.getPlayer());
        assertTrue(shadowOf(device.service).isForegroundStopped());
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        Device device = new Device();
        device.grantStorage();
        PlayerJobTest.openFromList(device, 5);
        device.run(500);

        // A transient loss pauses playback, and a later gain resumes it.
        device.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        device.run(300);
        assertFalse(device.service.isPlaying());
        device.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        device.run(300);
        assertTrue(device.service.isPlaying());
    }

    @Test
    public void failingSourceShowsTheErrorAndResetsTheScreen() {
        Device device = new Device();
        device.grantStorage();
        // Registering an IOException for the stream URL makes setting the data source fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8080/audio/en/5.mp3"), new IOException("404"));
        PlayerActivity player = PlayerJobTest.openFromList(device, 5);
        device.run(500);

        // The failure shows error_loading_media and leaves the toggle unchecked and the bar
        // disabled at 0.
        assertEquals(player.getString(R.string.error_loading_media), ShadowToast.getTextOfLatestToast());
        assertFalse(device.service.isPlaying());
        assertFalse(((ToggleButton) player.findViewById(R.id.btnPlayPause)).isChecked());
        assertFalse(player.findViewById(R.id.seekbar).isEnabled());
        assertEquals(0, ((SeekBar) player.findViewById(R.id.seekbar)).getProgress());
    }
}
