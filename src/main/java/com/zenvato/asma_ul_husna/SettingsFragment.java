/*
 * Shows the app's settings screen and fills in two dynamic entries: the clear-downloads button and
 * the language list. onCreate loads the preference XML in a background task. When that finishes,
 * its onPostExecute wires everything on the UI thread: it sets the storage summary (asking for
 * storage permission first if needed), attaches the delete action, and loads the language ids and
 * labels. A final task reads the saved language, sets it as the value, and then binds the shared
 * change listener so later choices update the summary.
 */
package com.zenvato.asma_ul_husna;

import android.Manifest;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.zenvato.asma_ul_husna.model.Language;
import com.zenvato.asma_ul_husna.util.AppUtils;

import java.util.List;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Shown a ListPreference, it looks up the new value among the entry values and shows the
     * matching label as the summary. For example, with entry values {a, b} and value b, the index
     * is 1 and the summary becomes entries[1]. A value not in the list gives index -1 and leaves
     * the summary unchanged. It always returns true, so the change is saved.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue;

            // The value must be non-null here; bindPreferenceSummary passes an empty string when
            // nothing is stored.
            stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
                }
            }
            return true;
        }
    };

    /**
     * Calls the listener once by hand with the stored value, so the summary is correct before the
     * user changes anything. An empty stored value matches no entry and leaves the summary as it
     * was.
     */
    private void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                addPreferencesFromResource(R.xml.settings_preferences);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // These lookups work only after the XML has been added in doInBackground.
                final Preference btnPref = findPreference(getString(R.string.pref_storage_download_clear_key));
                final Preference langPref = findPreference(getString(R.string.pref_language_key));

                // Check permissions
                if (AppUtils.hasStoragePermissions(getActivity().getApplicationContext())) {
                    // Resolves the audio directory off the UI thread and puts its path into the
                    // button summary.
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... voids) {
                            return AppUtils.getAudioDirectory(getActivity()).toString();
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            btnPref.setSummary(getString(R.string.pref_storage_download_clear_summary, s));
                        }

                    }.execute();
                } else {
                    (new AlertDialog.Builder(getActivity()))
                            .setTitle("Storage")
                            .setMessage(getString(R.string.permission_storage_message, getResources().getString(R.string.app_name)))
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The summary task below starts right after the request,
                                    // without waiting for the user's answer to the system
                                    // permission dialog.
                                    android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                    btnPref.setEnabled(true);

                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... voids) {
                                            return AppUtils.getAudioDirectory(getActivity()).toString();
                                        }

                                        @Override
                                        protected void onPostExecute(String s) {
                                            btnPref.setSummary(getString(R.string.pref_storage_download_clear_summary, s));
                                        }

                                    }.execute();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel leaves the clear button disabled, and its summary
                                    // says why.
                                    btnPref.setEnabled(false);
                                    btnPref.setSummary("Permission denied");
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }

                // The success toast appears only when deleteAllDownloads returns true. Returning
                // true marks the click as handled.
                btnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (AppUtils.deleteAllDownloads(getActivity().getApplicationContext()))
                            Toast.makeText(getActivity().getApplicationContext(), R.string.pref_storage_download_clear_success, Toast.LENGTH_SHORT)
                                    .show();
                        return true;
                    }
                });
                // The two lists are used as parallel arrays: the label at index i is shown for the
                // id at index i.
                List<String> languages = AppUtils.getLanguageIds(getActivity().getApplicationContext());
                List<String> languagelabels = AppUtils.getLanguageLabels(getActivity().getApplicationContext());

                ((ListPreference) langPref).setEntries(languagelabels.toArray(new String[languagelabels.size()]));
                ((ListPreference) langPref).setEntryValues(languages.toArray(new String[languages.size()]));

                // Reads the saved language in the background.
                new AsyncTask<Void, Void, Language>() {
                    @Override
                    protected Language doInBackground(Void... voids) {
                        return AppUtils.getSelectedLanguage(getActivity().getApplicationContext());
                    }

                    @Override
                    protected void onPostExecute(Language language) {
                        // With no saved language, the list keeps no value and only a log line is
                        // written.
                        if (language != null) {
                            ((ListPreference) langPref).setValue(language.id);
                            langPref.setSummary(language.label);
                        } else {
                            Log.i("pref","empty lang");
                        }
                        // setValue has already persisted the id. The read inside
                        // bindPreferenceSummary therefore finds it, and the listener sets the
                        // matching label from the entries.
                        bindPreferenceSummary(langPref);
                    }
                }.execute();
            }
        }.execute();
    }
}
