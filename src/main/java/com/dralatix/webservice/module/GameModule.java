/*
 * Sends game actions and leaderboard queries to the web service and turns the JSON replies into
 * callbacks. Each static entry point builds a GameModule holding only the values its request
 * needs, then passes it to WebService.requestAsynchronously with a METHOD_TYPES code. For that
 * same code, getRequestParams picks the matching builder. The builder fills a positional parameter
 * array from the instance fields and the user's token and attendee id. handleResponse routes a
 * reply by the same code: a submit reply becomes a Bundle of text, while a leaderboard or search
 * reply becomes a list of LeaderboardAttendee plus the user's own rank and score.
 */
package com.dralatix.webservice.module;

import android.os.Bundle;
import android.util.Log;

import com.dralatix.conference.event.myschedule.MyScheduleActivity;
import com.dralatix.conference.gallery.GalleryActivity;
import com.dralatix.conference.message.MessageCenterActivity;
import com.dralatix.conference.mynotes.MyNotesWithHeadersActivity;
import com.dralatix.quickstart.model.DatabaseInfo;
import com.dralatix.quickstart.model.LeaderboardAttendee;
import com.dralatix.quickstart.model.User;
import com.dralatix.twitter.TwitterFeedActivity;
import com.dralatix.webservice.WebService;
import com.dralatix.webservice.WebServiceCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameModule extends WebServiceModule {

    private static final String TAG = GameModule.class.getSimpleName();

    private String mActivityActionCode;
    private String mGameCode;
    private String mSearchCriteria;


    /**
     * Maps game activity keys to display names. The double-brace form creates an anonymous HashMap
     * subclass whose instance initializer runs the puts. Some keys differ from the
     * GAME_ACTIVITY_ACTION_CODE constant names ("tweet" versus tweets, "checkIn" versus
     * checkCode), so an enum name() cannot be used directly as a key.
     */
    public static final HashMap<String, String> GAME_ACTIVITY_COMPONENT_NAME_MAP = new HashMap<String, String>()  {
        {
            put("checkIn", "QR Zone");
            put("tweet", "Twitter");
            put("photo", "Gallery");
            put("mySchedule", "My Schedule");
            put("myBriefcase", "MyDocuments");
            put("myExhibitor", "MyExhibitors");
            put("survey", "Surveys");
            put("quiz", "Quiz");
            put("message", "Messaging");
            put("myNote", "My Notes");

        }
    };

    /**
     * Holds an Activity class for only five of the ten keys in the name map. get on any other key,
     * such as "quiz" or "checkIn", returns null, so callers must handle a key with no screen.
     */
    public static final HashMap<String, Class> GAME_ACTIVITY_COMPONENT_CLASS_MAP = new HashMap<String, Class>() {
        {
            put("tweet", TwitterFeedActivity.class);
            put("photo", GalleryActivity.class);
            put("mySchedule", MyScheduleActivity.class);
            put("message", MessageCenterActivity.class);
            put("myNote", MyNotesWithHeadersActivity.class);
        }
    };

    public enum GAME_ACTIVITY_ACTION_CODE {
        checkCode,
        tweets,
        photo,
        mySchedule,
        myBriefcase,
        myExhibitor,
        message,
        myNote,
        quiz,
        allSurvey
    }

    /**
     * The GAME_SUBMIT code passed here is the one that getRequestParams and handleResponse switch
     * on for this instance.
     */
    public static void submitGameAction(WebService ws, String actCode, String gameCode, String message) {
        GameModule md = new GameModule(actCode, gameCode);
        ws.requestAsynchronously(METHOD_TYPES.GAME_SUBMIT, md, true, message);
    }

    /**
     * Uses the no-argument constructor because the leaderboard request reads no instance values,
     * only the user's token and attendee id.
     */
    public static void getGameLeaderboard(WebService ws) {
        ws.requestAsynchronously(METHOD_TYPES.GET_LEADERBOARD, new GameModule(), false);
    }

    public static void searchGameLeaderboard(WebService ws, String searchString) {
        GameModule md = new GameModule(searchString);
        ws.requestAsynchronously(METHOD_TYPES.SEARCH_LEADERBOARD, md, false);
    }

    /**
     * The constructors are private, so instances come only from the static methods. Each
     * constructor sets just the fields its method type reads and leaves the rest null. Pairing an
     * instance with another type therefore sends nulls: a search-built module asked for
     * GAME_SUBMIT sends null action and game codes.
     */
    private GameModule() {

    }

    private GameModule(String searchCriteria) {
        mSearchCriteria = searchCriteria;
    }

    private GameModule(String actionCode, String gameCode) {
        mActivityActionCode = actionCode;
        mGameCode = gameCode;
    }

    @Override
    public RequestBundle getRequestParams(int methodType) {
        // An unknown method type is logged and null is returned; nothing is thrown.
        RequestBundle bundle = null;
        switch (methodType) {
            case METHOD_TYPES.GAME_SUBMIT:
                bundle = getGameSubmitParams(methodType);
                break;
            case METHOD_TYPES.GET_LEADERBOARD:
                bundle = getGameLeaderboardParams(methodType);
                break;
            case METHOD_TYPES.SEARCH_LEADERBOARD:
                bundle = getSearchLeaderboardParams(methodType);
                break;
            default:
                Log.e(TAG, "No matching Method types found in getRequestParams");
                break;
        }
        return bundle;
    }

    @Override
    public void handleResponse(int methodType, JSONObject result, WebServiceCallback callback, Bundle savedState) throws JSONException {
        // An error reply is reported with the IS_ERROR value converted to a string and a null
        // state. savedState is not passed on here, unlike the base implementation.
        if (result.has(IS_ERROR))
            callback.webServiceFail(result.get(IS_ERROR).toString(), null);
        else {

            switch (methodType) {
                case METHOD_TYPES.GAME_SUBMIT:
                    handleGameSubmitResponses(result, callback);
                    break;
                // GET_LEADERBOARD falls through to SEARCH_LEADERBOARD because both replies are
                // parsed the same way.
                case METHOD_TYPES.GET_LEADERBOARD:

                case METHOD_TYPES.SEARCH_LEADERBOARD:
                    handleGetLeaderboardResponse(result, callback);
                    break;
                // Any other type is parsed as a submit reply.
                default:
                    handleGameSubmitResponses(result, callback);
                    break;

            }
        }

    }

    private void handleGameSubmitResponses(JSONObject result, WebServiceCallback callback) throws JSONException {
        // The empty defaults keep both Bundle keys present even when the reply lacks fields.
        String responseText = "";
        String responseHeaderText = "";

        // The reads run in order. If "text" is present but "headerNote" is missing, the text is
        // kept and only the header stays empty. A failure is logged, not thrown, and the callback
        // still runs.
        try {
            responseText = result.get("text").toString();
            responseHeaderText = result.getString("headerNote");
        } catch (JSONException ex) {
            Log.e(TAG, "Parsing Game Submit JSON", ex);

        }
        Bundle data = new Bundle();
        data.putString("gameResponseText", responseText);
        data.putString("gameResponseHeaderText", responseHeaderText);
        // A submit reply carries no list, so the first argument is null.
        callback.webServiceCallback(null, data);
    }

    private void handleGetLeaderboardResponse(JSONObject result, WebServiceCallback callback) throws JSONException {

        ArrayList<LeaderboardAttendee> attendeesList = new ArrayList<LeaderboardAttendee>();
        // Unlike the submit handler, a missing myScore, myRank or leaderboard throws JSONException
        // out of this method, and no callback is made.
        String myScore = result.getString("myScore");
        String myRank = result.getString("myRank");
        JSONArray leaderboard = result.getJSONArray("leaderboard");
        // Entries keep the server's order, so three entries give a list of size three. An empty
        // array yields an empty list that is still delivered.
        for(int i=0; i<leaderboard.length(); i++){

            JSONObject attendeeScore = leaderboard.getJSONObject(i);
            LeaderboardAttendee attendee = LeaderboardAttendee.createLeaderboardAttendee(attendeeScore);
            attendeesList.add(attendee);
        }
        Bundle data = new Bundle();
        data.putString("gameMyRank", myRank);
        data.putString("gameMyScore", myScore);
        callback.webServiceCallback(attendeesList, data);

    }


    /**
     * The parameters are positional: token, attendee id, action code, game code, then the current
     * context name. The request string is empty.
     */
    private RequestBundle getGameSubmitParams(int methodType) {
        Object[] params = new Object[5];
        params[0] = User.getUserAuthenticationToken();
        params[1] = User.getUserAttendeeId();
        params[2] = mActivityActionCode;
        params[3] = mGameCode;
        params[4] = DatabaseInfo.getCurrentContextName(null);
        RequestBundle bundle = new RequestBundle(METHOD_NAMES.GAME_SUBMIT, methodType, "", params);
        return bundle;


    }

    /**
     * Four positional parameters: token, attendee id, an empty string and null.
     */
    private RequestBundle getGameLeaderboardParams(int methodType) {
        Object[] params = new Object[4];
        params[0] = User.getUserAuthenticationToken();
        params[1] = User.getUserAttendeeId();
        params[2] = "";
        params[3] = null;
        RequestBundle bundle = new RequestBundle(METHOD_NAMES.GET_LEADERBOARD,
                methodType,
                "",
                params);
        return bundle;
    }

    /**
     * Same layout as the leaderboard request, with the search text inserted at index 2. This
     * shifts the empty string and null to indexes 3 and 4.
     */
    private RequestBundle getSearchLeaderboardParams(int methodType) {
        Object[] params = new Object[5];
        params[0] = User.getUserAuthenticationToken();
        params[1] = User.getUserAttendeeId();
        params[2] = mSearchCriteria;
        params[3] = "";
        params[4] = null;

        RequestBundle bundle = new RequestBundle(METHOD_NAMES.SEARCH_LEADERBOARD,
                methodType,
                "",
                params);
        return bundle;
    }

}
