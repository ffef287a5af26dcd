/*
 * Tests the settings screen that the main menu places over the grid. The language list shows the
 * languages stored on first start, and its summary follows the choice. The chosen language's id
 * ends up in the stream URL. Clearing removes the downloaded files and their record. Without
 * storage permission the clear entry is disabled. The helpers act like the platform: open through
 * the menu, tap a list entry, press back.
 */
package com.zenvato.asma_ul_husna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zenvato.asma_ul_husna.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen, its language list and clearing the downloads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * The click only commits the fragment transaction, and 500 ms lets it run, so the fragment can
     * then be found in content_frame.
     */
    private static PreferenceFragment openSettings(Device device, MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        device.run(500);
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The platform's back key; Robolectric's Activity only finishes on back, where a device pops the fragments first. */
    private static void pressBack(Device device, MainActivity main) {
        // popBackStackImmediate returns false when nothing is stacked, and only then does back
        // finish the activity.
        if (!main.getFragmentManager().popBackStackImmediate()) main.onBackPressed();
        device.run(100);
    }

    /** A tap on an entry of the list's dialog. */
    private static void choose(ListPreference list, String value) {
        // Like the list dialog, the value is set only if the change listener accepts it.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) list.setValue(value);
    }

    @Test
    public void settingsListTheLanguagesAndClearTheDownloads() throws Exception {
        Device device = new Device();
        device.grantStorage();
        MainActivity main = device.launch();
        File file = new File(AppUtils.getAudioDirectory(main), "3.mp3");
        file.createNewFile();
        // A downloaded name 3, both as a file and as a record.
        AppUtils.getPreferences(main).edit().putString("downloads", "{\"3\":\"3.mp3\"}").apply();

        PreferenceFragment settings = openSettings(device, main);
        // With the settings on the back stack, the count is 1 and the grid is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.asma_list).getVisibility());
        ListPreference language = (ListPreference) settings.findPreference(main.getString(R.string.pref_language_key));
        // The entries come from the languages stored on first start, in stored order.
        assertArrayEquals(new CharSequence[]{"English", "Arabic"}, language.getEntries());
        assertEquals("English", language.getSummary().toString());

        // Choosing "ar" changes the summary to that language's entry.
        choose(language, "ar");
        assertEquals("Arabic", language.getSummary().toString());

        Preference clear = settings.findPreference(main.getString(R.string.pref_storage_download_clear_key));
        // The click deletes the file, resets "downloads" to "{}" and shows the success toast.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertFalse(file.exists());
        assertEquals("{}", AppUtils.getPreferences(main).getString("downloads", ""));
        assertEquals(main.getString(R.string.pref_storage_download_clear_success), ShadowToast.getTextOfLatestToast());

        // Popping the settings brings the count back to 0, so the grid shows again.
        pressBack(device, main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.asma_list).getVisibility());
    }

    @Test
    public void chosenLanguageMakesTheStreamUrl() {
        Device device = new Device();
        device.grantStorage();
        MainActivity main = device.launch();
        ListPreference language = (ListPreference) openSettings(device, main).findPreference(main.getString(R.string.pref_language_key));
        choose(language, "ar");
        pressBack(device, main);

        PlayerJobTest.openFromList(device, 5);
        device.run(300);
        // The chosen id "ar" appears in the stream URL in place of "en".
        assertEquals("http://localhost:8080/audio/ar/5.mp3", device.service.currentItem.url);

        // Replacing the stored languages changes the audio base returned for the selected id, so
        // the preference is read on each call.
        AppUtils.getPreferences(main).edit().putString("languages", "[{\"id\": \"ar\", \"audio\": \"http://localhost:8080/audio/ar/\"}]").apply();
        assertEquals("http://localhost:8080/audio/ar/", AppUtils.getSelectedLanguage(main).audio);
    }

    /**
     * No grantStorage here, so opening the settings raises the permission dialog.
     */
    @Test
    public void refusedStorageDisablesClearing() {
        Device device = new Device();
        MainActivity main = device.launch();
        PreferenceFragment settings = openSettings(device, main);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.run(100);
        Preference clear = settings.findPreference(main.getString(R.string.pref_storage_download_clear_key));
        // Refusing disables the clear entry and sets its summary to "Permission denied".
        assertFalse(clear.isEnabled());
        assertEquals("Permission denied", clear.getSummary().toString());
    }
}
