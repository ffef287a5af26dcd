/*
 * Checks the list screen's two views. The grid gets one tile per position, with an image and
 * favourite and download badges taken from the preferences. The drawer shows a number and a name
 * on each row, marks the tapped row selected and opens that name in the player.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenvato.asma_ul_husna.adapter.AsmaViewHolder;
import com.zenvato.asma_ul_husna.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start lists every name as a tile with its image and badges, and in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListJobTest {

    @Test
    public void startListsEveryNameWithItsBadges() throws Exception {
        Device device = new Device();
        // "favorites" maps a name id to a JSON string. "downloads" maps an id to its file name, so
        // name 2 is a favourite and name 3 is downloaded.
        AppUtils.getPreferences(device.app).edit()
                .putString("favorites", "{\"2\":\"{}\"}")
                .putString("downloads", "{\"3\":\"3.mp3\"}").apply();
        // Both the record and the file exist for name 3.
        new File(AppUtils.getAudioDirectory(device.app), "3.mp3").createNewFile();

        MainActivity main = device.launch();
        // The extra second lets background work, such as loading the tile images, finish.
        device.run(1000);

        RecyclerView grid = main.findViewById(R.id.asma_list);
        // 100 items, where position n holds name n.
        assertEquals(100, grid.getAdapter().getItemCount());
        AsmaViewHolder tile = (AsmaViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertNotNull(tile.image.getDrawable());
        // Name 1 has neither badge, 2 has only the favourite badge and 3 has only the download
        // badge.
        assertBadges(grid, 1, View.GONE, View.GONE);
        assertBadges(grid, 2, View.VISIBLE, View.GONE);
        assertBadges(grid, 3, View.GONE, View.VISIBLE);
    }

    @Test
    public void drawerListsTheNamesAndOpensTheTappedOne() {
        Device device = new Device();
        MainActivity main = device.launch();
        RecyclerView drawer = main.findViewById(R.id.drawer_list);

        // Row 0 ("Allah") has an empty number, while row 2 shows "2.", so numbering follows the
        // position.
        assertEquals("", row(drawer, 0, R.id.asma_number));
        assertEquals("Allah", row(drawer, 0, R.id.asma_roman));
        assertEquals("2.", row(drawer, 2, R.id.asma_number));
        assertEquals("Ar-Rahim", row(drawer, 2, R.id.asma_roman));

        // The tap marks row 2 selected and clears row 1, then starts the player for Ar-Rahim.
        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        device.run(100);
        assertTrue(drawer.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertFalse(drawer.findViewHolderForAdapterPosition(1).itemView.isSelected());
        PlayerActivity player = device.open(PlayerActivity.class);
        assertEquals("Ar-Rahim - The Most Merciful", ((TextView) player.findViewById(R.id.translation)).getText().toString());
    }

    private static String row(RecyclerView drawer, int position, int id) {
        return ((TextView) drawer.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static void assertBadges(RecyclerView grid, int position, int favorite, int download) {
        AsmaViewHolder tile = (AsmaViewHolder) grid.findViewHolderForAdapterPosition(position);
        assertEquals(favorite, tile.favoriteIcon.getVisibility());
        assertEquals(download, tile.downloadIcon.getVisibility());
    }
}
