package com.dralatix.webservice.module;

import android.os.Bundle;

import com.dralatix.webservice.WebServiceCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A module builds the requests of its methods and handles their responses.
 */
public interface WebServiceModuleInterface {

    public WebServiceModule.RequestBundle getRequestParams(int methodType);

    public void handleResponse(int methodType, JSONObject result, WebServiceCallback callback, Bundle savedState)
            throws JSONException;
}
