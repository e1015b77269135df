/*
 * Robolectric tests of the JSON-RPC web service against a local server process that is started
 * before each test and stopped after it. They cover game submissions online and offline, the
 * request cache and its background service, the leaderboard, and database updates by delta or by
 * full download. Outcomes arrive through TestSupport.Recorder. Tests either wait on its latch or,
 * for the service's worker, poll with waitFor.
 */
package com.dralatix;

import static com.dralatix.TestSupport.setOnline;
import static com.dralatix.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.model.Attendee;
import com.dralatix.quickstart.model.GameText;
import com.dralatix.quickstart.model.LeaderboardAttendee;
import com.dralatix.webservice.JSONRPCWebService;
import com.dralatix.webservice.WebServiceCacheManager;
import com.dralatix.webservice.WebServiceCacheService;
import com.dralatix.webservice.module.DatabaseUpdateModule;
import com.dralatix.webservice.module.GameModule;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /**
     * The cache manager is shared through a static getter and backs the WebServiceCache table.
     */
    private final WebServiceCacheManager cache = WebServiceCacheManager.getWebServiceCacheManager();

    @Before
    public void startServer() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void stopServer() {
        TestSupport.stopServer();
    }

    private static TestSupport.Recorder submit(String actionCode, String gameCode) {
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        // Returns without waiting for a reply. The last argument is the message reported when the
        // request is cached instead of sent.
        GameModule.submitGameAction(new JSONRPCWebService(recorder), actionCode, gameCode, "Saved for later");
        return recorder;
    }

    /**
     * Reads attemptCount from the first cached row, so it expects at least one row to exist.
     */
    private static long attemptCount() {
        Cursor cursor = new ActiveRecord.QueryBuilder(Globals.context, "UserInfoDB.db")
                .setSelect("attemptCount").setFrom("WebServiceCache").execute();
        cursor.moveToFirst();
        long attempts = cursor.getLong(0);
        cursor.close();
        return attempts;
    }

    @Test
    public void cachedRequestIsSentWhenTheConnectivityBroadcastSaysOnline() throws Exception {
        signIn("1002");
        setOnline(false);
        submit("photo", "replay");
        // The service is created but not started; the test relies on the connectivity broadcast
        // below to make it send the cached request.
        WebServiceCacheService service = Robolectric.buildService(WebServiceCacheService.class).create().get();

        setOnline(true);
        Globals.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The worker shows its toast through the main looper, so each poll idles the looper before
        // checking for a toast.
        TestSupport.waitFor(() -> {
            TestSupport.idleMainLooper();
            return ShadowToast.getTextOfLatestToast() != null;
        });
        // The toast joins the server's header text and body text with a space.
        assertEquals("Congratulations! You earned 15 points.", ShadowToast.getTextOfLatestToast());
        assertNull(cache.getNextCache());
        service.stop();
    }

    @Test
    public void failingCachedRequestRaisesItsAttemptCountAndItsWorkerEndsWithTheService() throws Exception {
        // Attendee 9999 is unknown to the server, so the cached request fails and stays in the
        // cache with a raised attempt count.
        signIn("9999");
        setOnline(false);
        submit("photo", "replay");
        setOnline(true);
        ServiceController<WebServiceCacheService> service = Robolectric.buildService(WebServiceCacheService.class).create();
        TestSupport.waitFor(() -> attemptCount() > 0);
        assertTrue(cache.getNextCache() != null);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        ArrayList<Throwable> crashes = new ArrayList<>();
        // Swaps in a handler that collects uncaught exceptions from the worker thread during
        // destroy and the 500 ms pause. The finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            service.destroy();
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void cacheGivesHighestPriorityFirstThenOldest() {
        // Priorities 1, 3 and 3. The next request is the one with the highest priority, and ties
        // go to the one cached first, so the order is high, laterHigh, low. Each returned request
        // is deleted so the following one comes up.
        cache.cacheJSON("low", 1, "", new Object[0], 1);
        cache.cacheJSON("high", 1, "", new Object[0], 3);
        cache.cacheJSON("laterHigh", 1, "", new Object[0], 3);
        for (String method : new String[] {"high", "laterHigh", "low"}) {
            WebServiceCacheManager.CachedRequestBundle next = cache.getNextCache();
            assertEquals(method, next.getMethod());
            cache.deleteCache(next.getId());
        }
        assertNull(cache.getNextCache());
    }

    @Test
    public void gameSubmitOnlineReturnsTheServersTexts() throws Exception {
        signIn("1001");
        TestSupport.Recorder recorder = submit("quiz", "quiz-1").await();
        // Online, the server's texts arrive in the extras under gameResponseText and
        // gameResponseHeaderText.
        assertEquals("You earned 20 points.", recorder.extras.getString("gameResponseText"));
        assertEquals("Congratulations!", recorder.extras.getString("gameResponseHeaderText"));
    }

    @Test
    public void gameSubmitOfflineIsCached() throws Exception {
        signIn("1001");
        setOnline(false);
        TestSupport.Recorder recorder = submit("quiz", "quiz-1");
        // No await is needed, because offline the callback fires before submit returns. It reports
        // the given message as the error and sets isCaching.
        assertEquals("Saved for later", recorder.error);
        assertTrue(recorder.extras.getBoolean("isCaching"));
        WebServiceCacheManager.CachedRequestBundle cached = cache.getNextCache();
        assertEquals("gameSubmit", cached.getMethod());
        // The cached params are a JSON array whose second element is the signed-in attendee id.
        assertEquals("1001", new JSONArray(cached.getCachedParams()).getString(1));
    }

    @Test
    public void serverErrorsReachWebServiceFail() throws Exception {
        signIn("9999");
        // Server error texts reach webServiceFail unchanged, both for an unknown attendee and for
        // an unknown method.
        assertEquals("Unknown attendee: 9999", submit("quiz", "quiz-1").await().error);

        TestSupport.Recorder recorder = new TestSupport.Recorder();
        new JSONRPCWebService(recorder).invoke("noSuchMethod", 0, new JSONArray());
        assertEquals("Unknown method: noSuchMethod", recorder.error);
    }

    @Test
    public void leaderboardAndSearchKeepTheServersOrder() throws Exception {
        signIn("1003");
        // Attendee 1003 earns 15 points with a photo first, so that attendee ranks first when 1001
        // reads the leaderboard.
        submit("photo", "photo-1").await();
        signIn("1001");
        TestSupport.Recorder board = new TestSupport.Recorder();
        GameModule.getGameLeaderboard(new JSONRPCWebService(board));
        board.await();
        LeaderboardAttendee first = (LeaderboardAttendee) board.output.get(0);
        assertEquals("Carlos Rivera", first.getFullName());
        assertEquals("15", first.getString(LeaderboardAttendee.TotalGameScore));
        assertEquals("1", first.getString(LeaderboardAttendee.Rank));
        assertEquals(4, board.output.size());
        // The caller's own rank and score arrive in the extras as strings.
        assertEquals("2", board.extras.getString("gameMyRank"));
        assertEquals("0", board.extras.getString("gameMyScore"));

        TestSupport.Recorder search = new TestSupport.Recorder();
        GameModule.searchGameLeaderboard(new JSONRPCWebService(search), "ANN");
        search.await();
        // The search "ANN" matches two attendees regardless of case, in the order the server sends
        // them.
        assertEquals(2, search.output.size());
        assertEquals("Ann Baker", ((LeaderboardAttendee) search.output.get(0)).getFullName());
    }

    @Test
    public void deltaUpdateSavesRowsOnceAndStoresTheVintage() throws Exception {
        // Running the same update from version "0" twice must give the same progress. Afterwards
        // the table still holds four attendees, so a repeated update does not duplicate rows.
        for (int run = 0; run < 2; run++) {
            TestSupport.Recorder recorder = new TestSupport.Recorder();
            DatabaseUpdateModule.startUpdate(new JSONRPCWebService(recorder), recorder, "0", "");
            recorder.await();
            // seven keys, of which AttendeeTrackLinks is skipped
            assertEquals(6, recorder.progress.size());
            assertEquals(85, (int) recorder.progress.get(5));
        }
        assertEquals(4, TestSupport.count(new ActiveRecord.QueryBuilder().setFrom(Attendee.TABLE_NAME).execute()));
        assertEquals("Ann Baker", new Attendee("1001").getDisplayName());
        assertEquals("<h1>Leaderboard</h1>", GameText.getGameTextStringByKey(GameText.GAME_LEADERBOARD_HTML));
        // The server's vintage is stored as lastServerUpdate in the "Database" preferences.
        assertEquals(3, Globals.context.getSharedPreferences("Database", 0).getLong("lastServerUpdate", 0));
    }

    @Test
    public void deltaUpdateThatFailsIsReportedAndStoresNothing() throws Exception {
        TestSupport.Recorder recorder = new TestSupport.Recorder() {
            @Override
            public void onDatabaseUpdateProgress(DatabaseUpdateModule.UPDATE_STATUS status, int statusPercent) {
                // Throwing from the progress callback makes the update fail partway.
                throw new IllegalStateException("progress bar is gone");
            }
        };
        DatabaseUpdateModule.startUpdate(new JSONRPCWebService(recorder), recorder, "0", "");
        // The exception's message reaches webServiceFail. No attendee rows remain and no vintage
        // is stored, since the read falls back to its default of 0.
        assertTrue(recorder.await().error.contains("progress bar is gone"));
        assertEquals(0, TestSupport.count(new ActiveRecord.QueryBuilder().setFrom(Attendee.TABLE_NAME).execute()));
        assertEquals(0, Globals.context.getSharedPreferences("Database", 0).getLong("lastServerUpdate", 0));
    }

    @Test
    public void fullDownloadInstallsTheConferenceDatabase() throws Exception {
        assertEquals("", GameText.getGameTextStringByKey(GameText.GAME_INSTRUCTIONS_KEY));
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        String file = Globals.CUSTOM.DB_LOCATION + "/download.db";
        // The download goes to download.db under DB_LOCATION; completion reports that same path.
        DatabaseUpdateModule.startDownload(new JSONRPCWebService(recorder), recorder, "0", "", file);
        assertEquals(file, recorder.await().downloaded);
        // onDatabaseDownloadStart ran on a thread other than the test's.
        assertNotSame(Thread.currentThread(), recorder.downloadThread);
        assertTrue(GameText.getGameTextStringByKey(GameText.GAME_INSTRUCTIONS_KEY).startsWith("Earn points"));
        // After the install the instructions text is present, while the leaderboard CSS lookup
        // still returns "".
        assertEquals("", GameText.getGameTextStringByKey(GameText.GAME_LEADERBOARD_CSS));
    }

    @Test
    public void failedDownloadFallsBackToTheDeltaUpdate() throws Exception {
        // a reply without Content-Encoding, then one that is deflate and not gzip
        HttpServer deflateServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        deflateServer.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "deflate");
            // A length of 0 tells HttpServer to send a chunked body of any length. Closing the
            // deflater stream finishes the compressed data and ends the response.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = new DeflaterOutputStream(exchange.getResponseBody())) {
                body.write("SQLite format 3".getBytes());
            }
        });
        deflateServer.start();
        // The first URL adds "-missing" to the running server's download path; the second points
        // at the deflate server.
        String[] urls = {Globals.CUSTOM.DB_DOWNLOAD_URL + "-missing",
                "http://localhost:" + deflateServer.getAddress().getPort() + "/downloadDB"};
        try {
            for (String url : urls) {
                // Overwrites the static download URL; startServer sets it again before the next
                // test.
                Globals.CUSTOM.DB_DOWNLOAD_URL = url;
                TestSupport.Recorder recorder = new TestSupport.Recorder();
                DatabaseUpdateModule.startDownload(new JSONRPCWebService(recorder), recorder, "0", "", Globals.CUSTOM.DB_LOCATION + "/download.db");
                recorder.await();
                // For both URLs the latch is released by some other outcome than a finished
                // download.
                assertNull(recorder.downloaded);
            }
        } finally {
            deflateServer.stop(0);
        }
        // The instructions text is present after both runs, so the delta update filled the table.
        assertFalse(GameText.getGameTextStringByKey(GameText.GAME_INSTRUCTIONS_KEY).isEmpty());
    }
}
