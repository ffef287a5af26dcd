/*
 * Tests the download path through the player and through AppUtils directly. A click on the
 * player's download button enqueues a DownloadManager request whose id is kept in the
 * "downloading" preference. A completion broadcast moves the name to the downloaded set, after
 * which the list shows a badge and the player plays the local file. Without storage permission the
 * permission dialog decides the button's state. The last test steps one request through every
 * DownloadManager status and checks the text AppUtils reports for each.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.zenvato.asma_ul_husna.adapter.AsmaViewHolder;
import com.zenvato.asma_ul_husna.util.AppUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Download a name, follow its status, then play it from the file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    /**
     * Robolectric's shadow of the DownloadManager, which lets a test look up a request and set its
     * status.
     */
    private static ShadowDownloadManager downloads(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The id that the app keeps for the name's download under "downloading". */
    private static long downloadId(Context context) throws Exception {
        // "downloading" holds a JSON object keyed by download id. With one download in flight the
        // first key is that id. With the "{}" default, next() would throw NoSuchElementException.
        return Long.parseLong(new JSONObject(AppUtils.getPreferences(context).getString("downloading", "{}")).keys().next());
    }

    @Test
    public void downloadedNameIsRecordedBadgedAndPlayedFromTheFile() throws Exception {
        Device device = new Device();
        device.grantStorage();
        PlayerActivity player = PlayerJobTest.openFromList(device, 5);
        ImageButton download = player.findViewById(R.id.btnDownload);

        // The click enqueues the request. Its destination is 5.mp3 in the audio directory, and the
        // button gets a colour filter while the download is under way.
        download.performClick();
        long id = downloadId(player);
        DownloadManager.Request request = downloads(player).getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(AppUtils.getAudioDirectory(player), "5.mp3"), file);
        assertNotNull(download.getColorFilter());

        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // A click while the request is running shows a toast naming the status, here
        // "STATUS_RUNNING".
        download.performClick();
        assertEquals(player.getString(R.string.message_download_inprogress, "STATUS_RUNNING"), ShadowToast.getTextOfLatestToast());

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The file is created by hand because no real download takes place. The broadcast carries
        // the same id, and run(100) lets the receiver handle it.
        file.createNewFile();
        player.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        device.run(100);
        assertEquals(player.getString(R.string.message_download_complete, "Asma ul Husna", "As-Salam - The Source of Peace"),
                ShadowToast.getTextOfLatestToast());
        // After completion, name 5 counts as downloaded and no longer as downloading.
        assertTrue(AppUtils.isDownloaded(player, 5));
        assertFalse(AppUtils.isDownloading(player, 5));

        // Back closes the player, and backToList resumes the list so tile 5 is rebound with its
        // download badge.
        player.onBackPressed();
        device.run(100);
        RecyclerView grid = device.backToList().findViewById(R.id.asma_list);
        assertEquals(View.VISIBLE, ((AsmaViewHolder) grid.findViewHolderForAdapterPosition(5)).downloadIcon.getVisibility());
        grid.findViewHolderForAdapterPosition(5).itemView.performClick();
        PlayerActivity again = device.open(PlayerActivity.class);
        device.run(300);
        // The second time, the service plays the downloaded file's path instead of the stream URL,
        // and the download button is disabled.
        assertEquals(file.getPath(), device.service.currentItem.url);
        assertTrue(device.service.isPlaying());
        assertFalse(again.findViewById(R.id.btnDownload).isEnabled());
    }

    /**
     * No grantStorage here, so opening the player raises the permission dialog.
     */
    @Test
    public void refusedStorageDisablesTheDownloadButton() {
        Device device = new Device();
        PlayerActivity player = PlayerJobTest.openFromList(device, 5);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.run(100);
        assertFalse(player.findViewById(R.id.btnDownload).isEnabled());
    }

    /**
     * Agreeing in the dialog without the permission being granted, then clicking download.
     */
    @Test
    public void deniedPermissionLeavesTheDownloadAlone() {
        Device device = new Device();
        PlayerActivity player = PlayerJobTest.openFromList(device, 5);

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        player.findViewById(R.id.btnDownload).performClick();
        device.run(100);
        // The same dialog is still the latest, so the click opened no new one, and nothing is
        // recorded as downloading.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(AppUtils.isDownloading(player, 5));
    }

    /**
     * Calls AppUtils directly, with no activity on screen.
     */
    @Test
    public void downloadStatusFollowsTheDownloadManager() throws Exception {
        Device device = new Device();
        Context context = device.app;
        PlayerService.MediaItem item = new PlayerService.MediaItem();
        item.mediaId = 7;
        item.url = "http://localhost:8080/audio/en/7.mp3";
        item.title = "Al-Muhaymin - The Guardian";
        // A name with no download reports an empty status.
        assertEquals("", AppUtils.getDownloadStatus(context, 7));

        AppUtils.startDownload(context, item);
        DownloadManager.Request request = downloads(context).getRequest(downloadId(context));
        int[] statuses = {DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED, DownloadManager.STATUS_FAILED};
        String[] texts = {"STATUS_PENDING", "STATUS_RUNNING", "STATUS_PAUSED", "STATUS_FAILED"};
        // Each status maps to its constant's name, for example STATUS_PAUSED to "STATUS_PAUSED".
        for (int i = 0; i < statuses.length; i++) {
            shadowOf(request).setStatus(statuses[i]);
            assertEquals(texts[i], AppUtils.getDownloadStatus(context, 7));
        }
        // The last status set was STATUS_FAILED, and the name still counts as downloading.
        assertTrue(AppUtils.isDownloading(context, 7));

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status starts with "STATUS_SUCCESSFUL" and may carry more text. The name
        // then stops counting as downloading, and its file path is built from the id string "7" as
        // 7.mp3 in the audio directory.
        assertTrue(AppUtils.getDownloadStatus(context, 7).startsWith("STATUS_SUCCESSFUL"));
        assertFalse(AppUtils.isDownloading(context, 7));
        assertEquals(new File(AppUtils.getAudioDirectory(context), "7.mp3").getPath(), AppUtils.getDownloadedFilePath(context, "7"));

        // A fresh download that is removed from the manager reports "STATUS_CANCELED" and no
        // longer counts as downloading.
        AppUtils.startDownload(context, item);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId(context));
        assertEquals("STATUS_CANCELED", AppUtils.getDownloadStatus(context, 7));
        assertFalse(AppUtils.isDownloading(context, 7));
    }
}
