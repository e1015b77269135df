package com.dralatix.webservice;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.webservice.module.WebServiceModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService {

    private static final String TAG = WebService.class.getSimpleName();

    protected WebServiceCallback mCallback = null;

    protected WebServiceModule mModule;

    protected Bundle mExtras;

    public WebService(WebServiceCallback callback) {
        mCallback = callback;
    }

    public WebService(WebServiceCallback callback, Bundle extras) {
        mCallback = callback;
        mExtras = extras;
    }

    /**
     * params[0] must be a String and is sent as the request body. Any failure, including bad JSON
     * in the reply, goes to webServiceFail with this web service's extras.
     */
    protected void invoke(String url, int methodType, Object... params) {
        try {

            URL endpoint = new URL(url);

            URLConnection connection = endpoint.openConnection();

            // Both limits are 180000 ms, which is 3 minutes for connecting and 3 minutes for
            // reading.
            connection.setConnectTimeout(180000);
            connection.setReadTimeout(180000);

            // This has to be set before getOutputStream is called. On an HTTP connection, writing
            // a body makes the request a POST.
            connection.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write((String) params[0]);
            wr.flush();
            StringBuffer answer = new StringBuffer();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            // readLine drops line breaks, so the reply is joined into one line before JSON
            // parsing.
            while ((line = reader.readLine()) != null) {
                answer.append(line);
            }

            wr.close();
            reader.close();

            parseResponse(new JSONObject(answer.toString()), methodType);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "web service failed: " + e.getMessage());
            mCallback.webServiceFail(e.getMessage(), mExtras);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "web service failed: " + e.getMessage());
            mCallback.webServiceFail(e.getMessage(), mExtras);
        }
    }

    /**
     * Hands the response to the module, or without a module reads the game
     * response texts into the extras and reports them to the callback.
     */
    protected final void parseResponse(JSONObject jsonObject, int httpMethodType)
            throws JSONException {
        // The bundle is created here so the callback never gets null extras on this path.
        if (mExtras == null) {
            mExtras = new Bundle();
        }
        if (mModule == null) {
            // The presence of "isError" alone counts as a failure, whatever its value is.
            if (jsonObject.has("isError")) {
                mCallback.webServiceFail(jsonObject.get("isError").toString(), mExtras);
            } else {
                if (jsonObject.has("headerNote")) {
                    mExtras.putString("gameResponseHeaderText",
                            jsonObject.getString("headerNote"));
                }
                if (jsonObject.has("text")) {
                    mExtras.putString("gameResponseText", jsonObject.getString("text"));
                }
                mCallback.webServiceCallback(null, mExtras);
            }
        } else {
            mModule.handleResponse(httpMethodType, jsonObject, mCallback, mExtras);
        }
    }

    public boolean requestAsynchronously(final int method, final WebServiceModule module,
            boolean shouldCache, String failMessage) {
        boolean result = true;
        // When online, the request runs on a new thread, so callbacks fire off the caller's
        // thread. When offline, webServiceFail is called on the caller's thread before this
        // returns.
        if (Globals.isOnline(null)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    request(method, module);
                }
            }).start();

        } else {
            if (mExtras == null) {
                mExtras = new Bundle();
            }

            // Caching needs a non-null module, because its request params and priority are stored
            // for a later resend.
            if (shouldCache) {
                cache(module.getRequestParams(method), module.getPriority());
                mExtras.putBoolean("isCaching", true);

                if (TextUtils.isEmpty(failMessage)) {
                    mCallback.webServiceFail("No connection detected.  Will send when there is available network", mExtras);
                } else {
                    mCallback.webServiceFail(failMessage, mExtras);
                }

            } else {
                mExtras.putBoolean("isCaching", false);
                if (TextUtils.isEmpty(failMessage)) {
                    mCallback.webServiceFail("No connection detected.", mExtras);
                } else {
                    mCallback.webServiceFail(failMessage, mExtras);
                }

            }
            // webservice failed to run becasue of connection issue.
            result = false;
        }
        // true only means a request thread was started, not that the request succeeded.
        return result;
    }

    /**
     * Just an override for not having to try and remember the arguments of the
     * single call - if you want the default behavior.
     *
     * @param method                 - Any requested method defined in the overridden module.
     * @param registrationBaseModule - The module to be called.
     * @param shouldCache            - True/False to save this request for later and run when
     *                               there is a network connection.
     * @return boolean - A boolean indicating whether or not the web service
     * request started.
     */
    public boolean requestAsynchronously(int method, WebServiceModule registrationBaseModule,
            boolean shouldCache) {

        // An empty failMessage selects the default offline message.
        return requestAsynchronously(method, registrationBaseModule, shouldCache, "");

    }

    /**
     * This is a convenience method that the inherited classes can call and not
     * need to deal with the context and figuring that out.
     *
     * @param bundle          - the request to be cached.
     * @param orderByPriority - the priority the request is cached with.
     */
    protected void cache(WebServiceModule.RequestBundle bundle, int orderByPriority) {

        WebServiceCacheManager mgr = WebServiceCacheManager.getWebServiceCacheManager();
        mgr.cacheJSON(bundle.getMethod(), bundle.getMethodType(), bundle.getRequest(),
                bundle.getParams(), orderByPriority);
    }

    /**
     * A null module returns false and never calls the callback. The module is kept so that
     * parseResponse passes the reply to it.
     */
    public boolean request(int method, WebServiceModule module) {

        boolean result = false;
        if (module != null) {
            mModule = module;
            WebServiceModule.RequestBundle bundle = module.getRequestParams(method);
            invoke(bundle.getMethod(), bundle.getMethodType(), bundle.getRequest());
            result = true;
        }
        return result;
    }

}
