/*
 * Static helpers shared across the app. Most of them keep state as JSON strings in an app-named
 * SharedPreferences file. That file holds "favorites" and "downloads" objects keyed by media id,
 * with downloads mapping to a file name under the music directory. It also holds a "downloading"
 * object keyed by DownloadManager id, whose values are Gson-serialized MediaItems, and a
 * "languages" array. startDownload enqueues a file and records it under "downloading".
 * getDownloadStatus polls DownloadManager and moves a finished entry into "downloads", or drops an
 * entry the manager no longer knows. isDownloaded, getDownloadedFilePath and deleteAllDownloads
 * then read or clear those records. The rest cover time and percent math, an HTTP client,
 * equalizer icons, colors and storage checks.
 */
package com.zenvato.asma_ul_husna.util;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import com.zenvato.asma_ul_husna.PlayerService;
import com.zenvato.asma_ul_husna.R;
import com.zenvato.asma_ul_husna.model.Language;
import com.jayway.jsonpath.JsonPath;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Both values are cut to whole seconds before dividing, and the final intValue truncates. For
     * example, 45500 ms of 180900 ms gives 45 / 180 * 100 = 25.
     */
    public static int percent(long progress, long duration) {
        int percent = Double.valueOf((double) (int) (progress / 1000) / (int) (duration / 1000) * 100).intValue();
        return percent;
    }

    /**
     * Works in whole seconds: the duration is truncated to seconds and scaled by the fraction, and
     * the cast to long comes before the multiply by 1000. For example, 25 percent of 180900 ms
     * gives 180 * 0.25 = 45, so 45000 ms.
     */
    public static long percentToDuration(int percent, long duration) {
        double ms = (duration / 1000) * (percent / 100.00);
        return (long) ms * 1000;
    }

    /**
     * A private file named after the app_name string. It is kept apart from the default
     * preferences, which hold settings such as the chosen language.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Default shared preferences, where settings such as the language choice live.
     */
    public static SharedPreferences getDefaultPreferences(Context context) { return PreferenceManager.getDefaultSharedPreferences(context);}

    public static OkHttpClient createHttpClient() {
        // Connect and write time out after 10 seconds, reads after 30.
        return new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Hours appear only when nonzero, minutes are unpadded and seconds are padded to two digits.
     * For example, 3725000 ms gives 1:2:05, and 65000 ms gives 1:05.
     */
    public static String formatDuration(long duration) {
        int hours = (int) (duration / (1000 * 60 * 60));
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        return (hours > 0 ? (hours + ":") : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
    }

    /**
     * Returns an empty string when the id has no "downloads" entry or the stored JSON fails to
     * parse. Otherwise it joins the audio directory with the stored file name.
     */
    public static String getDownloadedFilePath(Context context, String id) {
        String path = "";
        try {
            JSONObject downloads = new JSONObject(AppUtils.getPreferences(context).getString("downloads", "{}"));
            if(downloads.has(id)) {
                path = AppUtils.getAudioDirectory(context).toString() + File.separator + downloads.getString(id);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public static void startEqualizerAnimation(Context context, ImageView imageView) {
        // The cast requires this drawable resource to be an AnimationDrawable. It is tinted with
        // the accent color and started before being set on the view.
        AnimationDrawable equalizer = (AnimationDrawable) android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_equalizer_white_36dp);
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(equalizer, getColorStateList(context, R.color.colorAccent));
        equalizer.start();
        imageView.setImageDrawable(equalizer);
    }

    /**
     * Enqueues a system download and records it under "downloading". Any failure is only printed,
     * and then no record is written.
     */
    public static void startDownload(Context context, PlayerService.MediaItem mediaItem) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            String url = mediaItem.url;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            request.setDescription(context.getResources().getString(R.string.app_name));
            request.setTitle(mediaItem.title);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, context.getString(R.string.app_name) + File.separator + org.apache.commons.io.FilenameUtils.getName(mediaItem.url));
            long downloadId = downloadManager.enqueue(request);
            Log.i("downloadAudio", Long.toString(downloadId));

            JSONObject downloading = new JSONObject(getPreferences(context).getString("downloading", "{}"));
            // The id returned by enqueue becomes the key, and the whole MediaItem is stored as
            // Gson JSON so the status check can match it back by media id.
            downloading.put(Long.toString(downloadId), new Gson().toJson(mediaItem));
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString("downloading", downloading.toString());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An id counts as a favorite when it is present as a key; the stored value is not read.
     */
    public static boolean isFavorite(Context context, int id) {
        boolean isFavorite = false;
        try {
            JSONObject favorites = new JSONObject(AppUtils.getPreferences(context).getString("favorites", "{}"));
            isFavorite = favorites.has(id + "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFavorite;
    }

    /**
     * Shows the single idle equalizer frame tinted with the disabled color instead of the
     * animation.
     */
    public static void showEqualizerIdle(Context context, ImageView imageView) {
        Drawable equalizer = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_equalizer1_white_36dp);
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(equalizer, getColorStateList(context, R.color.colorDisable));
        imageView.setImageDrawable(equalizer);
    }

    /**
     * Scans every pending record and deserializes each MediaItem until one matches the media id.
     * Records stay in "downloading" until getDownloadStatus removes them.
     */
    public static boolean isDownloading(Context context, int id) {
        try {
            JSONObject downloading = new JSONObject(getPreferences(context).getString("downloading", "{}"));
            Iterator<String> downloadIds = downloading.keys();
            while (downloadIds.hasNext()) {
                PlayerService.MediaItem mediaItem = new Gson().fromJson(downloading.getString(downloadIds.next()), PlayerService.MediaItem.class);
                if (mediaItem.mediaId == id) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Typeface getAppTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/caviar_dreams_bold.ttf");
    }

    /**
     * Needs both a "downloads" record and the file on disk, so a file deleted outside the app
     * reads as not downloaded.
     */
    public static boolean isDownloaded(Context context, int id) {
        boolean isDownloaded = false;
        try {
            JSONObject downloads = new JSONObject(AppUtils.getPreferences(context).getString("downloads", "{}"));
            isDownloaded = downloads.has(id + "") && new File(AppUtils.getDownloadedFilePath(context, id + "")).exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDownloaded;
    }

    public static Language getDefaultLanguage(Context context) {
        try {
            JSONArray languages = new JSONArray(getPreferences(context).getString("languages", "[]"));
            // The JsonPath filter keeps entries whose "default" is true, and the first one is
            // used. When none match or the array is empty, getJSONObject(0) throws and the method
            // returns null.
            JSONArray filteredLanguages = new JSONArray(JsonPath.read(languages.toString(), "$[?(@.default == true)]").toString());
            return new Gson().fromJson(filteredLanguages.getJSONObject(0).toString(), Language.class);
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Finds the "downloading" record for the media id and asks DownloadManager for its state. It
     * returns the status name, plus ", " and a reason when one is set, e.g. "STATUS_PAUSED,
     * PAUSED_WAITING_FOR_NETWORK". It returns an empty string when no record matches or anything
     * throws.
     */
    public static String getDownloadStatus(Context context, int id) {
        try {
            JSONObject downloading = new JSONObject(getPreferences(context).getString("downloading", "{}"));
            Iterator<String> downloadIds = downloading.keys();
            while (downloadIds.hasNext()) {
                // Keys are stored as strings and parsed back to long for the DownloadManager
                // query.
                long downloadId = Long.parseLong(downloadIds.next());
                PlayerService.MediaItem mediaItem = new Gson().fromJson(downloading.getString(Long.toString(downloadId)), PlayerService.MediaItem.class);
                if (mediaItem.mediaId == id) {
                    String statusText = "", errorText = "";

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);

                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                        int status = cursor.getInt(columnIndex);
                        int reason = cursor.getInt(columnReason);

                        String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // The cursor is closed once the status, reason and local URI are read, so
                        // the switch below works only on copied values.
                        cursor.close();

                        switch (status) {
                            case DownloadManager.STATUS_FAILED:
                                statusText = "STATUS_FAILED";
                                // A reason not listed here leaves errorText empty, and the result
                                // is then the bare status name.
                                switch (reason) {
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                        errorText = "ERROR_CANNOT_RESUME";
                                        break;
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                        errorText = "ERROR_DEVICE_NOT_FOUND";
                                        break;
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                        errorText = "ERROR_FILE_ALREADY_EXISTS";
                                        break;
                                    case DownloadManager.ERROR_FILE_ERROR:
                                        errorText = "ERROR_FILE_ERROR";
                                        break;
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                        errorText = "ERROR_HTTP_DATA_ERROR";
                                        break;
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                        errorText = "ERROR_INSUFFICIENT_SPACE";
                                        break;
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                        errorText = "ERROR_TOO_MANY_REDIRECTS";
                                        break;
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                        errorText = "ERROR_UNHANDLED_HTTP_CODE";
                                        break;
                                    case DownloadManager.ERROR_UNKNOWN:
                                        errorText = "ERROR_UNKNOWN";
                                        break;
                                }
                                break;
                            case DownloadManager.STATUS_PAUSED:
                                statusText = "STATUS_PAUSED";
                                switch (reason) {
                                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                                        errorText = "PAUSED_QUEUED_FOR_WIFI";
                                        break;
                                    case DownloadManager.PAUSED_UNKNOWN:
                                        errorText = "PAUSED_UNKNOWN";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                                        errorText = "PAUSED_WAITING_FOR_NETWORK";
                                        break;
                                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                                        errorText = "PAUSED_WAITING_TO_RETRY";
                                        break;
                                }
                                break;
                            case DownloadManager.STATUS_PENDING:
                                statusText = "STATUS_PENDING";
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                statusText = "STATUS_RUNNING";
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                statusText = "STATUS_SUCCESSFUL";
                                // For a success, the result reads "STATUS_SUCCESSFUL, Filename:"
                                // followed by a newline and the local URI.
                                errorText = "Filename:\n" + filename;

                                // Move the finished entry from "downloading" to "downloads"
                                SharedPreferences.Editor editor = getPreferences(context).edit();
                                // Both keys are written through one editor, so a single apply
                                // stores the new "downloads" entry and the shortened "downloading"
                                // object together.
                                JSONObject downloads = new JSONObject(getPreferences(context).getString("downloads", "{}"));
                                downloads.put(mediaItem.mediaId + "", org.apache.commons.io.FilenameUtils.getName(mediaItem.url));
                                editor.putString("downloads", downloads.toString());
                                downloading.remove(Long.toString(downloadId));
                                editor.putString("downloading", downloading.toString());
                                editor.apply();
                                break;
                        }
                        return statusText + (errorText.isEmpty() ? "" : ", " + errorText);
                    } else {
                        // No row means DownloadManager has no download with this id. The record is
                        // dropped and the download is reported as canceled.
                        cursor.close();
                        SharedPreferences.Editor editor = getPreferences(context).edit();
                        downloading.remove(Long.toString(downloadId));
                        editor.putString("downloading", downloading.toString());
                        editor.apply();
                        return "STATUS_CANCELED";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static ColorStateList getColorStateList(Context context, int id) {
        // Below API 23 the theme-less overload is used. Newer versions pass the context theme so
        // theme attributes in the color list resolve.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColorStateList(id);
        } else {
            return context.getResources().getColorStateList(id, context.getTheme());
        }
    }

    public static Language getSelectedLanguage(Context context) {
        try {
            Language defaultLanguage = getDefaultLanguage(context);
            SharedPreferences defaultPreferences = getDefaultPreferences(context);
            // The id comes from the settings value under pref_language_key. It falls back to the
            // default language's id, or to "-1" when there is no default.
            String id = defaultPreferences.getString(context.getString(R.string.pref_language_key), defaultLanguage == null ? "-1" : defaultLanguage.id);
            // A stored "-1" is treated as unset and replaced by the default id when one exists.
            id = id.equals("-1") && defaultLanguage != null ? defaultLanguage.id : id;
            JSONArray languages = new JSONArray(getPreferences(context).getString("languages", "[]"));
            // The id is placed into a case-insensitive regular-expression filter as is, and the
            // first matching entry is returned. No match makes getJSONObject(0) throw, which
            // yields null.
            JSONArray filteredLanguages = new JSONArray(JsonPath.read(languages.toString(), "$[?(@.id =~ /" + id + "/i)]").toString());
            JSONObject languageJSON = filteredLanguages.getJSONObject(0);

            return new Gson().fromJson(languageJSON.toString(), Language.class);
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Ids come back in stored array order, the same order getLanguageLabels uses, so index i names
     * the same language in both lists. It returns an empty list for no languages and null on a
     * parse error.
     */
    public static List<String> getLanguageIds(Context context) {
        try {
            List<String> languageIds = null;
            JSONArray languages = new JSONArray(getPreferences(context).getString("languages", "[]"));
            languageIds = new ArrayList<String>();
            for (int i = 0; i < languages.length(); i++) {
                Language language = new Gson().fromJson(languages.getJSONObject(i).toString(), Language.class);
                languageIds.add(language.id);
            }
            return languageIds;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Labels in stored array order, index-aligned with getLanguageIds. It returns null on a parse
     * error.
     */
    public static List<String> getLanguageLabels(Context context) {
        try {
            List<String> languageLabels = null;
            JSONArray languages = new JSONArray(getPreferences(context).getString("languages", "[]"));
            languageLabels = new ArrayList<String>();
            for (int i = 0; i < languages.length(); i++) {
                Language language = new Gson().fromJson(languages.getJSONObject(i).toString(), Language.class);
                languageLabels.add(language.label);
            }
            return languageLabels;
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Deletes the file behind each "downloads" record, then resets both "downloads" and
     * "downloading" to empty objects. DownloadManager itself is not touched here. If a file exists
     * but cannot be deleted, the loop stops at once, a toast shows the message, false is returned
     * and both records stay unchanged.
     */
    public static boolean deleteAllDownloads(Context context) {
        boolean status = true;
        try {
            JSONObject downloads = new JSONObject(getPreferences(context).getString("downloads", new JSONObject().toString()));
            Iterator<String> downloadIds = downloads.keys();
            while (downloadIds.hasNext()) {
                String id = downloadIds.next();
                String path = AppUtils.getDownloadedFilePath(context, id);
                File downloadedFile = new File(path);
                if (downloadedFile.exists() && !downloadedFile.delete()) {
                    throw new Exception(context.getString(R.string.error_file_delete, path));
                }
            }
            // Two separate edits, each applied on its own.
            AppUtils.getPreferences(context).edit().putString("downloads", new JSONObject().toString()).apply();
            AppUtils.getPreferences(context).edit().putString("downloading", new JSONObject().toString()).apply();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            status = false;
        }
        return status;
    }

    public static File getAudioDirectory(Context context) {
        // Music/<app name> under public external storage.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), context.getString(R.string.app_name));
        try {
            // mkdirs also returns false when the folder already exists, so isDirectory decides
            // whether that is a real failure. A failure is logged to Crashlytics, and the same
            // File is still returned.
            if (!file.mkdirs()) {
                if (!file.isDirectory()) {
                    throw new Exception("Directory not created");
                }
            }
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            Log.i("audio dir", "Directory not created");
        }
        return file;
    }

    public static boolean hasStoragePermissions(Context context) {
        // Both write and read external-storage permissions must be granted.
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isStorageReady(Context context) {
        // Permissions are checked first, so external storage counts as ready only when both are
        // granted and the state is mounted.
        if(!hasStoragePermissions(context)) return false;

        String extStorage = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorage);
    }

}
