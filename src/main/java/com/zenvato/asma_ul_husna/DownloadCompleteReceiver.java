/*
 * Handles the system's download-complete broadcast. It reads the finished download's status from
 * DownloadManager and the media item stored as JSON under the download id in the "downloading"
 * preference map. On success, the item's mediaId is mapped to the file name from its URL in the
 * "downloads" map and a toast is shown. If no row exists, a canceled toast is shown instead. The
 * finally block removes the id from "downloading" and applies all edits together.
 */
package com.zenvato.asma_ul_husna;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.zenvato.asma_ul_husna.util.AppUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String logTag = DownloadCompleteReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            // 0 is used when the extra is missing; no entry has that id, so getString below throws
            // JSONException.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            Log.i(logTag + " - onReceive", Long.toString(downloadId));
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = manager.query(query);
            SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();
            JSONObject downloading = null;
            try {
                // Maps download id strings to Gson-serialized MediaItem JSON; an absent preference
                // parses as an empty object.
                downloading = new JSONObject(AppUtils.getPreferences(context).getString("downloading", "{}"));
                Gson gson = new Gson();
                PlayerService.MediaItem item =
                        gson.fromJson(downloading.getString(Long.toString(downloadId)), PlayerService.MediaItem.class);
                // An empty cursor means the download row no longer exists, and this is reported as
                // canceled.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    Log.i(logTag + " - onReceive", "" + columnIndex);
                    int status = cursor.getInt(columnIndex);
                    // Only a successful status records the file; other statuses go straight to the
                    // cleanup in finally.
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        Log.i(logTag + " - onReceive", fileName);
                        if (downloading.has(Long.toString(downloadId))) {
                            JSONObject downloads = new JSONObject(
                                    AppUtils.getPreferences(context).getString("downloads", "{}"));
                            // For example, mediaId 12 with a URL ending in "/audio/12.mp3" stores
                            // "12" mapped to "12.mp3".
                            downloads.put(item.mediaId + "", org.apache.commons.io.FilenameUtils.getName(item.url));
                            editor.putString("downloads", downloads.toString());
                            Toast.makeText(context, context.getString(R.string.message_download_complete,
                                    context.getString(R.string.app_name), item.title), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.message_download_canceled,
                            context.getString(R.string.app_name), item.title), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Log.i(logTag + " - onReceive", e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.i(logTag + " - onReceive", e.getMessage());
            } finally {
                // Runs after a parse failure too, so the finished id leaves the downloading map.
                // The same apply also saves the downloads edit made above.
                downloading.remove(Long.toString(downloadId));
                editor.putString("downloading", downloading.toString());
                editor.apply();
            }
            cursor.close();
        }
    }
}
