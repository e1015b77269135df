/*
 * Updates the local conference database from the server, either by downloading a gzip database
 * file or by requesting a delta of table rows. The static entry points build a private instance
 * that holds the progress interface, the last update timestamp and the database context name.
 * startDownload tries the file first and falls back to the delta request if the download fails.
 * For the delta, the web service asks getRequestParams for the request, then hands the parsed JSON
 * reply to handleResponse, which writes each table's rows inside one transaction and stores the
 * returned vintage as the last server update. Progress and completion go through the
 * DatabaseUpdateProgressInterface, while the WebServiceCallback is only called on failures.
 */
package com.dralatix.webservice.module;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.activerecord.Database;
import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.jsonrpc.MyDefaultHttpClient;
import com.dralatix.quickstart.model.DatabaseInfo;
import com.dralatix.webservice.MyDefaultHttpPost;
import com.dralatix.webservice.WebService;
import com.dralatix.webservice.WebServiceCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles METHOD_TYPES.DATABASE_UPDATE, a delta update of the conference database, plus a full
 * database download.
 */
public class DatabaseUpdateModule extends WebServiceModule {

    private static final String TAG = DatabaseUpdateModule.class.getSimpleName();

    /**
     * Sent as the second request parameter of the delta update.
     */
    private String mLastUpdateTimestamp;

    /**
     * Receives every progress and completion report, and startDownload calls it directly, so it
     * must not be null there.
     */
    private DatabaseUpdateProgressInterface mDbUpCb;

    /**
     * UpdatingDb is reported both while rows are written and for the capped 99 percent step of a
     * file download.
     */
    public enum UPDATE_STATUS {
        DownloadingDb, UpdatingDb, DownloadingUpdates
    }

    /**
     * Call this method to start db update if your app does not need to download a fresh database
     */
    public static void startUpdate(WebService ws, DatabaseUpdateProgressInterface cb, String lastUpdateTimeStamp, String dbCtxName) {
        if (cb == null) {
            Log.e(TAG, "A DatabaseUpdateProgressInterface is required to initiate db update");
        }
        DatabaseUpdateModule module = new DatabaseUpdateModule(cb, lastUpdateTimeStamp, dbCtxName);
        // DATABASE_UPDATE is the only method type that getRequestParams and handleResponse recognise.
        // shouldCache is false, so nothing is queued when offline.
        ws.requestAsynchronously(METHOD_TYPES.DATABASE_UPDATE, module, false);
    }

    /**
     * Call this method to download a new database from Globals.CUSTOM.DB_DOWNLOAD_URL into
     * newFilePath. If the download fails, a delta update is requested instead.
     *
     * @param cb             implement this to get updates on download and db population progress.
     * @param lastUpdateTime timestamp sent with the delta update request.
     */
    public static void startDownload(final WebService ws, final DatabaseUpdateProgressInterface cb,
                                     final String lastUpdateTime, final String dbCtxName, final String newFilePath) {
        // An empty or null path starts nothing: no thread, no callback and no fallback update.
        if (!TextUtils.isEmpty(newFilePath)) {
            final DatabaseUpdateModule module = new DatabaseUpdateModule(cb, lastUpdateTime, dbCtxName);
            // The download runs on its own thread, so the calling thread is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every callback from here on runs on this background thread, not the
                    // caller's.
                    cb.onDatabaseDownloadStart();
                    if (module.downloadDBFile(newFilePath)) {
                        // The downloaded file is encrypted under the name ConferenceDB.db before
                        // completion is reported, and the context name here comes from
                        // DatabaseInfo rather than from dbCtxName.
                        Database.encryptDatabase(Globals.context,
                                new File(newFilePath),
                                "ConferenceDB.db",
                                DatabaseInfo.getCurrentContextName(null));
                        cb.onDatabaseDownloadCompleted(newFilePath, dbCtxName);
                    } else {
                        // The fallback reuses the module that already holds the timestamp and
                        // context name. When offline it is not cached, and webServiceFail gets the
                        // default "No connection detected." message.
                        ws.requestAsynchronously(METHOD_TYPES.DATABASE_UPDATE, module, false);
                    }
                }
            }).start();
        }
    }

    /**
     * Calls arrive on worker threads: either the download thread or the thread that
     * requestAsynchronously starts.
     */
    public interface DatabaseUpdateProgressInterface {
        public void onDatabaseUpdateProgress(UPDATE_STATUS status, int statusPercent);

        public void onDatabaseUpdateCompleted();

        public void onDatabaseDownloadStart();

        public void onDatabaseDownloadCompleted(String newFilePath, String dbCtxName);

    }

    private String mDbContextName;

    private DatabaseUpdateModule(DatabaseUpdateProgressInterface cb, String lastUpdateTimeStamp,
                                 String dbCtxName) {
        mLastUpdateTimestamp = lastUpdateTimeStamp;
        mDbUpCb = cb;
        // An empty dbCtxName is replaced by DatabaseInfo.getCurrentContextName, with Default
        // passed as its argument.
        mDbContextName = TextUtils.isEmpty(dbCtxName) ? DatabaseInfo.getCurrentContextName("Default") : dbCtxName;
    }

    private DatabaseUpdateModule() {
        // private constructor
    }

    @Override
    public RequestBundle getRequestParams(int methodType) {
        RequestBundle bundle = null;
        // Any other method type returns null.
        switch (methodType) {
            case METHOD_TYPES.DATABASE_UPDATE:
                bundle = getDatabaseUpdateParams(methodType);
                break;
        }
        Log.e(TAG, "No matching Method types found in getRequestParams");
        return bundle;
    }

    private RequestBundle getDatabaseUpdateParams(int methodType) {
        Object[] params = {mDbContextName, mLastUpdateTimestamp};
        // The request string is empty, and the params are the context name followed by the
        // timestamp. WebServiceCacheService treats an empty request as a JSON-RPC call with these
        // params, though this module never asks for caching.
        RequestBundle bundle = new RequestBundle("downloadDeltaDB", methodType, "", params);
        return bundle;
    }

    @Override
    public void handleResponse(int methodType, JSONObject response, WebServiceCallback callback,
                               Bundle extras) throws JSONException {

        if (response.has("isError")) {
            // An isError reply touches no table and reports to webServiceFail with null extras,
            // not the extras passed in.
            callback.webServiceFail(response.get("isError").toString(), null);
        } else {
            // A reply without an error for any other method type is dropped without a callback.
            switch (methodType) {
                case METHOD_TYPES.DATABASE_UPDATE:
                    handleDatabaseUpdateResponse(response, callback);
                    break;
            }
        }
    }

    private void handleDatabaseUpdateResponse(JSONObject response, WebServiceCallback callback) {
        JSONArray curTable;
        if (response != null) {

            Database db = Database.getInstance(Globals.context, "ConferenceDB.db");
            // Stays 0 unless the reply has a vintage key, so 0 is then stored as the last server
            // update.
            String vintage = "0";
            int totalNumberOfJSONObjectKeys = response.length();
            int objectCounter = 0;
            int progressPercentage = 0;
            Iterator<String> keys = response.keys();

            // One transaction covers all tables, so an exception that reaches the outer catch
            // rolls back every row written so far.
            db.beginTransaction();
            try {
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Skip Participant, ImportArticles and AttendeeTrackLinks entries
                    if (key.contains("Participant") || key.contains("ImportArticles") || key.contains("AttendeeTrackLinks")) {
                        Log.d(TAG, "Ignoring Participant, ImportArticles or AttendeeTrackLinks from JSON");
                        continue;
                    }

                    // Development: Add body below these lines to execute on each iteration
                    objectCounter++;
                    // The percentage counts processed keys against all keys, skipped ones
                    // included. With 4 keys, one of them Participant, the reports are 25, 50 and
                    // 75. With 3 kept keys, the int cast gives 33, 66 and 100.
                    progressPercentage = (int) ((float) objectCounter / totalNumberOfJSONObjectKeys * 100f);
                    // This call sits outside the inner try, so an exception it throws reaches the
                    // outer catch and rolls back the whole update.
                    mDbUpCb.onDatabaseUpdateProgress(UPDATE_STATUS.UpdatingDb, progressPercentage);
                    // Development: Add body above these lines to execute on each iteration

                    // a failing table is logged and the next key is processed
                    try {
                        // optJSONArray gives null for a value that is not an array, which sends
                        // the key on to the vintage check.
                        curTable = response.optJSONArray(key);
                        if (curTable != null) {

                            for (int i = 0; i < curTable.length(); i++) {
                                try {
                                    JSONObject obj = curTable.getJSONObject(i);

                                    // The JSON key serves as the table name for each row.
                                    ActiveRecord record = new ActiveRecord(obj, key);
                                    record.save();
                                } catch (NullPointerException nullPointerException) {
                                    // A NullPointerException abandons the rest of this table's
                                    // rows, while any other row error skips only that row.
                                    nullPointerException.printStackTrace();
                                    Log.d(TAG, "NullPointerException: Could not find table in Database: " + key);
                                    break;
                                } catch (Exception e) {
                                    Log.d(TAG, "Could not initialize or commit JSON update: " + e.getMessage());
                                }
                                // Called after each saved or failed row, but not after the break
                                // above.
                                db.yieldIfContendedSafely(5000);
                            }
                        } else if (!key.equalsIgnoreCase("count") && key.equalsIgnoreCase("vintage")) {
                            vintage = response.get(key).toString();
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    } catch (IllegalStateException e) {
                        Log.d(TAG, e.getMessage());
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Marking the transaction successful is what makes endTransaction in finally
                // commit instead of rolling back.
                if (db.inTransaction()) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // the transaction is rolled back below, and the failure goes on to webServiceFail
                // with no timestamp stored and no completion reported
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }

            // parseLong needs vintage to be a whole number. Otherwise it throws here, after the
            // rows are committed, and completion is not reported.
            Database.setLastServerUpdate(Long.parseLong(vintage));
            mDbUpCb.onDatabaseUpdateCompleted();
        }
    }

    /**
     * Only a gzip-encoded body is written to newFile. true means a 200 status was received, the
     * gzip body was written and no exception occurred.
     */
    private boolean downloadDBFile(String newFile) {
        boolean success = false;
        try {
            // Zero is reported before the request is sent, so the listener sees the download start
            // even if it then fails.
            mDbUpCb.onDatabaseUpdateProgress(UPDATE_STATUS.DownloadingDb, 0);

            HttpPost request = MyDefaultHttpPost.getMyDefaultHttpPost(Globals.CUSTOM.DB_DOWNLOAD_URL);

            request.setHeader("useragent", "Android");
            request.setHeader("Accept-Encoding", "gzip,deflate");

            HttpClient httpClient = MyDefaultHttpClient.getMyDefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();

            if (status == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream input;
                // A response without a Content-Encoding header makes getFirstHeader return null,
                // which ends in the general catch with a false result.
                String encoding = response.getFirstHeader("Content-Encoding").getValue();

                int bufferByteArraySize = 1024;
                int length = 0;
                // This is the length on the wire, so with gzip it is the compressed size while
                // bytesRead counts decompressed bytes. An unknown length of -1 makes every
                // percentage negative, so none is reported.
                int contentLen = (int) entity.getContentLength();
                int bytesRead = 0;
                int progressPercent = 0, oldProgress = -1;

                // A 200 reply in any other encoding writes nothing and returns false, which makes
                // startDownload fall back to the delta update.
                if (encoding != null && encoding.toLowerCase().compareTo("gzip") == 0) {
                    input = new GZIPInputStream(entity.getContent());

                    File dbDir = new File(Globals.CUSTOM.DB_LOCATION);
                    if (!dbDir.exists()) {
                        // mkdir creates only the last directory level. If newFile then cannot be
                        // opened, the error ends in the IOException catch.
                        dbDir.mkdir();
                    }

                    // Both streams are closed when the copy ends, also after a read or write error.
                    try (input; FileOutputStream output = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[bufferByteArraySize];

                        while ((length = input.read(buffer)) > 0) {
                            bytesRead += length;
                            output.write(buffer, 0, length);
                            // With contentLen 10000, after 1024 bytes the percentage is 10, only
                            // 11 above the starting -1, so nothing is reported. At 2048 bytes it
                            // is 20 and is reported. The float math keeps bytesRead * 100 from
                            // overflowing an int.
                            progressPercent = (int) ((bytesRead * 100f) / contentLen);
                            // Decompressed bytes can outrun the compressed length, and a
                            // contentLen of 0 gives infinity, which the cast turns into the
                            // largest int. Both cases are capped at 99 and reported once.
                            if (progressPercent > 99) {
                                progressPercent = 99;
                                if (progressPercent != oldProgress) {
                                    mDbUpCb.onDatabaseUpdateProgress(UPDATE_STATUS.UpdatingDb, progressPercent);
                                    oldProgress = progressPercent;
                                }
                            } else if (progressPercent != oldProgress && progressPercent - oldProgress > 15) {
                                mDbUpCb.onDatabaseUpdateProgress(UPDATE_STATUS.DownloadingDb, progressPercent);
                                oldProgress = progressPercent;
                            }
                        }

                        output.flush();
                    }
                    // Reached only when the copy ended without an exception, by which point both
                    // streams are closed.
                    success = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }
}
