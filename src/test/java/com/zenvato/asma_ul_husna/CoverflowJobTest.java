/*
 * Opens CoverflowActivity from the main menu and acts as its web page. Through the "Android"
 * JavaScript interface it reads the config, reports the entries and asks to play. It then checks
 * that the service plays one asset file for the whole recitation and that the page is told to move
 * on as playback passes the next entry's start. Finally it pauses with the toggle and closes the
 * screen.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coverflow page plays the whole recitation and moves on with it. */
@RunWith(RobolectricTestRunner.class)
public class CoverflowJobTest {

    @Test
    public void coverflowPlaysAndMovesOnInStep() throws Exception {
        Device device = new Device();
        device.grantStorage();
        MainActivity main = device.launch();
        // clickMenuItem only records the intent the activity starts, and device.open then builds
        // that activity.
        shadowOf(main).clickMenuItem(R.id.action_coverflow);
        CoverflowActivity coverflow = device.open(CoverflowActivity.class);
        WebView web = coverflow.findViewById(R.id.web_coverflow);
        // The HTML handed to the WebView must call Android.play(), since that is how the page
        // starts playback.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Android.play()"));

        // What the page does once loaded: read the config, show the first entry, ask to play.
        CoverflowActivity.WebBridge page = (CoverflowActivity.WebBridge) shadowOf(web).getJavascriptInterface("Android");
        // The "asma" field is itself a JSON string, so it is parsed a second time into an array.
        JSONArray entries = new JSONArray(new JSONObject(page.getConfig()).getString("asma"));
        // 99 entries, starting with Ar-Rahman, unlike the grid's 100 positions that start with
        // Allah.
        assertEquals(99, entries.length());
        assertEquals("Ar-Rahman - The Most Gracious", entries.getJSONObject(0).getString("title"));
        assertEquals("../../1.gif", entries.getJSONObject(0).getString("image"));
        page.onNext(entries.length());
        page.play();
        device.run(500);
        // The coverflow plays under media id 786 from the asma.mp3 asset, not from a per-name
        // stream.
        assertEquals(786, device.service.currentItem.mediaId);
        assertEquals("file:///android_asset/asma.mp3", device.service.currentItem.url);
        assertTrue(device.service.isPlaying());

        // Entry 1 starts at 3 s: the page is told to move on.
        device.run(2700);
        // 500 ms plus 2700 ms gives 3200 ms of playback, past the 3 s mark, so the activity has
        // loaded next() into the page.
        assertEquals("javascript: next()", shadowOf(web).getLastLoadedUrl());

        // The toggle pauses, and 300 ms lets the pause reach the service.
        coverflow.findViewById(R.id.btnPlayPause).performClick();
        device.run(300);
        assertFalse(device.service.isPlaying());
        coverflow.findViewById(R.id.close_coverflow).performClick();
        assertTrue(coverflow.isFinishing());
    }
}
