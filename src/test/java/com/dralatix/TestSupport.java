/*
 * Shared helpers for the tests. One pair starts a local HTTP server process and points the app's
 * web service and download URLs at it, then stops it. Others save raw records, sign a user in,
 * count cursors and switch the network that Robolectric reports. waitFor polls a condition, and
 * Recorder takes every callback kind and releases a single latch on the first outcome.
 */
package com.dralatix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.model.User;
import com.dralatix.webservice.WebServiceCallback;
import com.dralatix.webservice.module.DatabaseUpdateModule;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

/** Shared test helpers: the stand-in server, records, the network and a recording callback. */
final class TestSupport {

    /**
     * The one running server process; startServer replaces it and stopServer destroys it, so
     * stopServer only works after startServer.
     */
    private static Process server;

    /** Starts stubs/conference_server.py on a free port and points the app's URLs at it. */
    static void startServer() throws Exception {
        // Port 0 lets the operating system choose a free port, and stderr is inherited so the
        // script's errors show in the test output.
        server = new ProcessBuilder("python3", "stubs/conference_server.py", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Globals.CUSTOM.WEB_SERVICE_URL = "http://localhost:" + port + "/jsonrpc";
        Globals.CUSTOM.DB_DOWNLOAD_URL = "http://localhost:" + port + "/downloadDB";
    }

    static void stopServer() {
        server.destroy();
    }

    /** Saves a record of the table with the given column/value pairs. */
    static ActiveRecord save(String table, String database, String... pairs) throws Exception {
        ActiveRecord record = new ActiveRecord(table, database);
        // pairs alternate column and value, so ("a", "1", "b", "2") sets a=1 and b=2. An odd count
        // throws when pairs[i + 1] runs past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            record.setValue(pairs[i], pairs[i + 1]);
        }
        record.save();
        return record;
    }

    static void signIn(String attendeeId) throws Exception {
        // Always writes the row with _id 1, with a fixed token and the given attendee id.
        save(User.TABLE_NAME, "UserInfoDB.db", "_id", "1", User.AttendeeId, attendeeId, User.AuthenticationToken, "token");
    }

    static int count(Cursor cursor) {
        int count = cursor.getCount();
        // Closes the cursor after counting, so callers can pass a fresh query inline.
        cursor.close();
        return count;
    }

    static void setOnline(boolean isOnline) {
        ConnectivityManager cm = (ConnectivityManager) Globals.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi network; offline sets no active network at all.
        shadowOf(cm).setActiveNetworkInfo(isOnline ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void idleMainLooper() {
        // Runs the tasks queued on the main looper, such as toasts posted from worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, so about 10 seconds. The final assertion fails the
        // test instead of letting it hang.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Records what a web service or a database update reports. */
    static class Recorder implements WebServiceCallback, DatabaseUpdateModule.DatabaseUpdateProgressInterface {
        /**
         * The latch has one count, so the first of success, failure, update completion or download
         * completion releases await. Later calls change nothing.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final ArrayList<Integer> progress = new ArrayList<>();
        ArrayList<? extends ActiveRecord> output;
        Bundle extras;
        String error;
        String downloaded;
        Thread downloadThread;

        @Override
        public void webServiceCallback(ArrayList<? extends ActiveRecord> output, Bundle extras) {
            this.output = output;
            this.extras = extras;
            done.countDown();
        }

        @Override
        public void webServiceFail(String error, Bundle extras) {
            this.error = error;
            this.extras = extras;
            done.countDown();
        }

        @Override
        public void onDatabaseUpdateProgress(DatabaseUpdateModule.UPDATE_STATUS status, int statusPercent) {
            // Keeps every reported percentage in order; the status is not recorded.
            progress.add(statusPercent);
        }

        @Override
        public void onDatabaseUpdateCompleted() {
            done.countDown();
        }

        @Override
        public void onDatabaseDownloadStart() {
            // Records the thread that started the download, so a test can check that the download
            // runs off the test thread.
            downloadThread = Thread.currentThread();
        }

        @Override
        public void onDatabaseDownloadCompleted(String newFilePath, String dbCtxName) {
            downloaded = newFilePath;
            done.countDown();
        }

        Recorder await() throws InterruptedException {
            // Waits up to 20 seconds and fails the test if nothing was reported; it returns this
            // so it can be chained.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }
}
