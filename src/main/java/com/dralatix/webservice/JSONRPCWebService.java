/*
 * Turns a module's request into one JSON-RPC call over HTTP, and hands the outcome either to the
 * inherited parseResponse or to the callback's failure path. request asks the module for its
 * method, method type and params. invoke builds the call with a process-wide increasing id, posts
 * it with a fresh client and reads the whole reply as UTF-8 text. The call runs on the caller's
 * thread and blocks until the reply comes or the three-minute timeout passes.
 */
package com.dralatix.webservice;

import android.os.Bundle;
import android.util.Log;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.quickstart.jsonrpc.MyDefaultHttpClient;
import com.dralatix.webservice.module.WebServiceModule;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a module's request as a JSON-RPC call: its method with its params in order, posted to
 * Globals.CUSTOM.WEB_SERVICE_URL. The reply's result goes to parseResponse.
 */
public class JSONRPCWebService extends WebService {

    private static final String TAG = JSONRPCWebService.class.getSimpleName();

    /**
     * Shared by all instances. incrementAndGet gives each call its own id even across threads,
     * starting at 1.
     */
    private static final AtomicInteger sRequestId = new AtomicInteger();

    public JSONRPCWebService(WebServiceCallback callback) {
        super(callback);
    }

    public JSONRPCWebService(WebServiceCallback callback, Bundle extras) {
        super(callback, extras);
    }

    @Override
    public boolean request(int method, WebServiceModule module) {
        boolean result = false;
        if (module != null) {
            mModule = module;
            WebServiceModule.RequestBundle bundle = module.getRequestParams(method);
            // The params keep the order the module gave them. A failure inside invoke does not
            // change the true result below, which only means a module was given.
            invoke(bundle.getMethod(), bundle.getMethodType(), new JSONArray(Arrays.asList(bundle.getParams())));
            result = true;
        }
        return result;
    }

    /**
     * A reply with an error, a failed post or bad JSON goes to webServiceFail with this web service's extras.
     */
    public void invoke(String method, int methodType, JSONArray params) {
        try {
            // The third call in the process, for example, carries id 3.
            JSONObject call = new JSONObject().put("id", sRequestId.incrementAndGet()).put("method", method)
                    .put("params", params);
            HttpPost post = MyDefaultHttpPost.getMyDefaultHttpPost(Globals.CUSTOM.WEB_SERVICE_URL);
            post.setEntity(new StringEntity(call.toString(), ContentType.APPLICATION_JSON));
            HttpResponse response = MyDefaultHttpClient.getMyDefaultHttpClient().execute(post);
            JSONObject reply = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            // isNull is true for a missing error key and for an explicit JSON null, so either
            // counts as success. getJSONObject("result") then throws if the result is absent,
            // which leads to the catch below.
            if (reply.isNull("error")) {
                parseResponse(reply.getJSONObject("result"), methodType);
            } else {
                mCallback.webServiceFail(reply.getJSONObject("error").optString("message"), mExtras);
            }
        } catch (Exception e) {
            Log.e(TAG, "web service failed: " + e.getMessage());
            // Network, HTTP and JSON errors all end here and report their message, which can be
            // null.
            mCallback.webServiceFail(e.getMessage(), mExtras);
        }
    }
}
