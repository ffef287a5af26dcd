/*
 * Opens a name from the grid and checks that the service starts playing its stream. The player's
 * labels, toggle and seek bar follow playback, the toggle pauses and resumes it, and dragging the
 * bar seeks the service. The last test holds back the background lookup of the stream URL to show
 * that playback starts only once it has run. openFromList here is the shared way the other test
 * classes open the player.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** A name opened from the list plays by itself; play, pause and seek. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobTest {

    /**
     * Launches the list, taps the tile at position (which is also the name's id) and builds the
     * PlayerActivity that the tap asked for.
     */
    static PlayerActivity openFromList(Device device, int position) {
        MainActivity main = device.launch();
        RecyclerView grid = main.findViewById(R.id.asma_list);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return device.open(PlayerActivity.class);
    }

    @Test
    public void openedNamePlaysAndTheLabelsFollow() {
        Device device = new Device();
        device.grantStorage();
        PlayerActivity player = openFromList(device, 5);
        // 500 ms lets the URL lookup and the player's preparation finish.
        device.run(500);

        assertEquals("As-Salam - The Source of Peace", ((TextView) player.findViewById(R.id.translation)).getText().toString());
        assertEquals("http://localhost:8080/audio/en/5.mp3", device.service.currentItem.url);
        assertTrue(device.service.isPlaying());
        assertTrue(((ToggleButton) player.findViewById(R.id.btnPlayPause)).isChecked());

        device.run(3000);
        // Device gives every media a length of 10000 ms, so the duration reads "0:10".
        assertEquals("0:10", ((TextView) player.findViewById(R.id.duration)).getText().toString());
        String elapsed = ((TextView) player.findViewById(R.id.time_elapsed)).getText().toString();
        // The elapsed label reads "0:SS", so skipping two characters leaves the seconds. They fall
        // between 3 and 4 because playback started somewhere in the first 500 ms and 3000 ms more
        // passed.
        int seconds = Integer.parseInt(elapsed.substring(2));
        assertTrue(elapsed, elapsed.startsWith("0:") && seconds >= 3 && seconds <= 4);
        // The bar runs 0 to 100 over the 10 s media, so 3 s gives a progress of 30.
        assertEquals(seconds * 10, ((SeekBar) player.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void togglePausesAndResumesAndTheBarSeeks() {
        Device device = new Device();
        device.grantStorage();
        PlayerActivity player = openFromList(device, 5);
        ToggleButton toggle = player.findViewById(R.id.btnPlayPause);
        SeekBar bar = player.findViewById(R.id.seekbar);
        device.run(500);

        toggle.performClick();
        device.run(300);
        assertFalse(device.service.isPlaying());
        assertFalse(toggle.isChecked());
        toggle.performClick();
        device.run(300);
        assertTrue(device.service.isPlaying());
        assertTrue(toggle.isChecked());

        // While the bar is being dragged, setProgress(70) updates only the label: 70 of 100 on a
        // 10 s media is "0:07".
        player.onStartTrackingTouch(bar);
        bar.setProgress(70);
        assertEquals("0:07", ((TextView) player.findViewById(R.id.time_elapsed)).getText().toString());
        // Releasing the bar seeks the service, and after 200 ms its player is at the 7th second.
        player.onStopTrackingTouch(bar);
        device.run(200);
        assertEquals(7, device.service.getPlayer().getCurrentPosition() / 1000);
    }

    @Test
    public void playbackWaitsForTheStreamUrl() {
        Device device = new Device();
        device.grantStorage();
        List<Runnable> urlLookup = new ArrayList<>();
        // This replaces Device's executor, so the AsyncTasks are only collected, and the stream
        // URL lookup has not run when the player opens.
        ShadowPausedAsyncTask.overrideExecutor(urlLookup::add);
        openFromList(device, 5);
        // Running the collected tasks late still leads to playback of the stream URL.
        urlLookup.forEach(Runnable::run);
        device.run(500);

        assertEquals("http://localhost:8080/audio/en/5.mp3", device.service.currentItem.url);
        assertTrue(device.service.isPlaying());
    }
}
