/*
 * Opens the name at position 5 in the player through PlayerJobTest.openFromList, then clicks its
 * favourite and share buttons. For favourite it checks the stored flag, the button's selected
 * state, the toast and the badge on the list tile. For share it checks the chooser intent and the
 * text it carries.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvato.asma_ul_husna.adapter.AsmaViewHolder;
import com.zenvato.asma_ul_husna.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Favourite and share the open name. */
@RunWith(RobolectricTestRunner.class)
public class ActionsJobTest {

    @Test
    public void favouriteTogglesThePreferenceTheButtonAndTheBadge() {
        Device device = new Device();
        device.grantStorage();
        // Position 5 is name 5, so the preference, the tile and the stream URL all use id 5.
        PlayerActivity player = PlayerJobTest.openFromList(device, 5);
        View favorite = player.findViewById(R.id.btnFavorite);

        favorite.performClick();
        assertTrue(AppUtils.isFavorite(player, 5));
        assertTrue(favorite.isSelected());
        assertEquals(player.getString(R.string.message_favorite_created), ShadowToast.getTextOfLatestToast());

        // backToList pauses and resumes the list, and the resume rebinds the grid so tile 5 shows
        // the new badge. The player stays open, so the next click still works on it.
        RecyclerView grid = device.backToList().findViewById(R.id.asma_list);
        assertEquals(View.VISIBLE, ((AsmaViewHolder) grid.findViewHolderForAdapterPosition(5)).favoriteIcon.getVisibility());

        // A second click on the same button undoes the preference, the selected state and the
        // toast.
        favorite.performClick();
        assertFalse(AppUtils.isFavorite(player, 5));
        assertFalse(favorite.isSelected());
        assertEquals(player.getString(R.string.message_favorite_removed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheShareMessage() {
        Device device = new Device();
        device.grantStorage();
        PlayerActivity player = PlayerJobTest.openFromList(device, 5);

        player.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser, and the test reads it back from the app's queue of
        // started activities.
        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is share_message filled with the name's translation, its English
        // stream URL and "Asma ul Husna", in that order.
        assertEquals(player.getString(R.string.share_message, "As-Salam - The Source of Peace",
                "http://localhost:8080/audio/en/5.mp3", "Asma ul Husna"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
