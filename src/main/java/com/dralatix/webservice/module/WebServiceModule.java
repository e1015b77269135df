/*
 * Base for web service modules. It defines the RequestBundle a module builds, the default handling
 * of a JSON reply, a request priority, and the shared tables of server method names and numeric
 * method type codes. Subclasses such as GameModule return a RequestBundle from getRequestParams
 * and switch on METHOD_TYPES values both there and in handleResponse. A subclass overrides
 * handleResponse when its reply carries data, and getPriority when a request needs another
 * priority.
 */
package com.dralatix.webservice.module;

import android.database.Cursor;
import android.os.Bundle;

import com.dralatix.webservice.WebServiceCallback;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServiceModule implements WebServiceModuleInterface {

    /**
     * Package-private reply keys. A reply holding IS_ERROR counts as failed whatever that value's
     * JSON type, because the value is turned into text with toString.
     */
    static final String IS_ERROR = "isError";
    static final String IS_OK = "isOk";

    /**
     * Priority levels rise with the number, from PRIORITY_LOW at 1 to PRIORITY_HIGH at 3.
     */
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;

    @Override
    public void handleResponse(int methodType, JSONObject result, WebServiceCallback callback, Bundle savedState) throws JSONException {

        // The default treats any reply without IS_ERROR as success and passes no result list. It
        // hands savedState back on both paths so the caller gets back what it stored.
        if (result.has(IS_ERROR))
            callback.webServiceFail(result.get(IS_ERROR).toString(), savedState);

        else
            callback.webServiceCallback(null, savedState);

    }

    /**
     * Every module is medium priority unless it overrides this method.
     */
    public int getPriority() {
        return PRIORITY_MEDIUM;
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing module and is created inside
     * one, as in GameModule's builders. It carries the server method name, the numeric type, a
     * request string and a positional parameter array.
     */
    public class RequestBundle {

        private String mMethod;
        private int mMethodType;
        private String mRequest;
        private Object[] mParams;

        /**
         * This constructor does not read the cursor and leaves every field at its default: null
         * strings and params, and method type 0.
         */
        public RequestBundle(Cursor cursor) {

        }

        /**
         * The params array is stored by reference, so later changes to it by the caller show
         * through getParams.
         */
        public RequestBundle(String method, int methodType, String request, Object[] params) {
            this.mMethod = method;
            this.mMethodType = methodType;
            this.mRequest = request;
            this.mParams = params;
        }

        public String getMethod() {
            return mMethod;
        }

        public void setMethod(String method) {
            this.mMethod = method;
        }

        public int getMethodType() {
            return mMethodType;
        }

        public void setMethodType(int methodType) {
            this.mMethodType = methodType;
        }

        public String getRequest() {
            return mRequest;
        }

        public void setRequest(String request) {
            this.mRequest = request;
        }

        /**
         * getParams returns this same array, not a copy.
         */
        public void setParams(Object[] params) {
            this.mParams = params;
        }

        public Object[] getParams() {
            return this.mParams;
        }
    }

    /**
     * Server method name strings, used as the method of a RequestBundle. ADD_MY_SCHEDULE and
     * REMOVE_MY_SCHEDULE share one name, so the add-or-remove choice has to come from elsewhere,
     * such as the distinct METHOD_TYPES codes 83 and 82. Not every name has a METHOD_TYPES
     * counterpart: DATABASE_DOWNLOAD has none.
     */
    public interface METHOD_NAMES {

        public static final String LOGIN = "login";
        public static final String FORGET_PASSWORD = "forgetPassword";
        public static final String GET_DB_LIST = "getDBList";
        public static final String DATABASE_DOWNLOAD = "downloadDB";
        public static final String DATABASE_UPDATE_CHECK = "checkDBUpdates";
        public static final String DATABASE_UPDATE = "downloadDeltaDB";
        public static final String GET_MESSAGES = "getMessages";

        public static final String GET_SETTINGS = "getSettings";
        public static final String SAVE_SETTINGS = "saveSettings";

        public static final String GET_COMOPLETED_SURVEYS = "getCompletedSurveys";
        public static final String SUBMIT_SURVEY = "submitSurvey";

        public static final String GET_MY_SCHEDULE = "getMySchedule";
        public static final String ADD_MY_SCHEDULE = "AddRemoveMySchedule";
        public static final String REMOVE_MY_SCHEDULE = "AddRemoveMySchedule";

        public static final String DELETE_SPEAKOUT = "deleteSpeakOut";

        public static final String GET_SPEAKOUTS = "getSpeakOuts";

        public static final String SEND_EMAIL_MESSAGE = "sendEmailMessage";
        public static final String SEND_APP_MESSAGE = "sendInAppMessage";

        public static final String MEETING_CREATE = "createMeeting";
        public static final String MEETING_GET = "getMyMeetings";
        public static final String MEETING_EDIT = "editMeeting";
        public static final String MEETING_SEND_MEETING_RESPONSE = "sendMeetingResponse";
        public static final String MEETING_OWNER_HAS_READ_MEETING = "ownerHasReadMeetingResponse";

        public static final String CONTRIBUTE_PHOTO = "contributePhoto";

        public static final String SUBMIT_POST = "submitPost";
        public static final String SUBMIT_SPEAKOUT = "submitSpeakOut";

        public static final String SNAP_GET_SNAP_EVENTS = "getSnapEvents";
        public static final String SNAP_GET_SNAP_SYNOPSIS = "getSnapEventSynopsis";

        public static final String GAME_SUBMIT = "gameSubmit";
        public static final String GET_LEADERBOARD = "getGameLeaderboard";
        public static final String SEARCH_LEADERBOARD = "searchGameLeaderboard";

        public static final String GET_MY_CONTACT = "getMyContacts";

        public static final String ADD_MY_CONTACT = "addMyContact";
        public static final String REMOVE_MY_CONTACT = "removeMyContact";

        public static final String GET_MY_LEAD = "getMyLeads";

        public static final String ADD_MY_LEAD = "addMyLead";
        public static final String REMOVE_MY_LEAD = "removeMyLead";

        public static final String PUSH_MESSAGE_REGISTER = "pushRegister";
        public static final String PUSH_MESSAGE_UNREGISTER = "pushUnregister";
    }

    /**
     * Numeric codes that modules switch on. Every value here is distinct, which switch case labels
     * require. Values are grouped by feature: the game calls use 288 to 290 and contacts 304 to
     * 306. GET_APP_XML and SYNC_MY_SCHEDULE have no METHOD_NAMES entry, and the push codes are
     * named differently from their name strings.
     */
    public interface METHOD_TYPES {

        public static final int GET_APP_XML = 64;
        public static final int GET_DB_LIST = 65;

        public static final int LOGIN = 16;
        public static final int FORGET_PASSWORD = 17;

        public static final int DATABASE_UPDATE_CHECK = 256;
        public static final int DATABASE_UPDATE = 257;

        public static final int GET_MESSAGES = 51;
        public static final int SEND_EMAIL_MESSAGE = 52;

        public static final int SEND_APP_MESSAGE = 53;

        public static final int SAVE_SETTINGS = 96;
        public static final int GET_SETTINGS = 97;

        public static final int GET_COMOPLETED_SURVEYS = 33;
        public static final int SUBMIT_SURVEY = 32;

        public static final int GET_MY_SCHEDULE = 80;
        public static final int SYNC_MY_SCHEDULE = 81;
        public static final int REMOVE_MY_SCHEDULE = 82;
        public static final int ADD_MY_SCHEDULE = 83;

        public static final int DELETE_SPEAKOUT = 144;
        public static final int GET_SPEAKOUTS = 146;
        public static final int SUBMIT_SPEAKOUT = 145;

        public static final int REGISTER_PUSH_NOTIFICATION = 1;
        public static final int UNREGISTER_PUSH_NOTIFICATION = 2;

        public static final int MEETING_GET = 129;
        public static final int MEETING_CREATE = 128;
        public static final int MEETING_EDIT = 130;
        public static final int MEETING_SEND_MEETING_RESPONSE = 131;
        public static final int MEETING_OWNER_HAS_READ_MEETING = 132;


        public static final int CONTRIBUTE_PHOTO = 112;

        public static final int SUBMIT_POST = 34;

        public static final int SNAP_GET_SNAP_EVENTS = 272;
        public static final int SNAP_GET_SNAP_SYNOPSIS = 273;

        /**
         * These three are the codes GameModule handles. Adding a game call means adding a code
         * here, a name in METHOD_NAMES and a case in both of GameModule's switches.
         */
        public static final int GAME_SUBMIT = 288;
        public static final int GET_LEADERBOARD = 289;
        public static final int SEARCH_LEADERBOARD = 290;

        public static final int GET_MY_CONTACT = 304;
        public static final int ADD_MY_CONTACT = 306;
        public static final int REMOVE_MY_CONTACT = 305;

        public static final int GET_MY_LEAD = 320;
        public static final int ADD_MY_LEAD = 322;
        public static final int REMOVE_MY_LEAD = 321;

    }

}
