package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvato.asma_ul_husna.adapter.AsmaViewHolder;
import com.zenvato.asma_ul_husna.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 1: the start lists every name as a tile with its image and badges. */
@RunWith(RobolectricTestRunner.class)
public class ListJobTest {

    @Test
    public void startListsEveryNameWithItsBadges() throws Exception {
        Device device = new Device();
        AppUtils.getPreferences(device.app).edit()
                .putString("favorites", "{\"2\":\"{}\"}")
                .putString("downloads", "{\"3\":\"3.mp3\"}").apply();
        new File(AppUtils.getAudioDirectory(device.app), "3.mp3").createNewFile();

        MainActivity main = device.launch();
        device.run(1000);

        RecyclerView grid = main.findViewById(R.id.asma_list);
        assertEquals(100, grid.getAdapter().getItemCount());
        AsmaViewHolder tile = (AsmaViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertNotNull(tile.image.getDrawable());
        assertBadges(grid, 1, View.GONE, View.GONE);
        assertBadges(grid, 2, View.VISIBLE, View.GONE);
        assertBadges(grid, 3, View.GONE, View.VISIBLE);
    }

    private static void assertBadges(RecyclerView grid, int position, int favorite, int download) {
        AsmaViewHolder tile = (AsmaViewHolder) grid.findViewHolderForAdapterPosition(position);
        assertEquals(favorite, tile.favoriteIcon.getVisibility());
        assertEquals(download, tile.downloadIcon.getVisibility());
    }
}
