package com.dralatix.webservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dralatix.quickstart.activerecord.ActiveRecord;
import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.utility.ActivityUtility;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Performs the caching service and receiving of web service requests to be
 * queued when the device does not have network connection and re-issued them
 * later. This service uses a worker thread that is spanned when it receives a
 * network connection.
 *
 * This class also has the ability to stop or start based on the
 * connectivity-changed broadcast, for which it registers its own receiver.
 *
 */
public class WebServiceCacheService extends Service {

    private static final String TAG = "WebServiceCacheService";

    private WebServiceCacheManager mCacheManager;

    // Based on the result of a NetworkStatusChanged intent this should be set
    // to false and work on the queue should be stopped.
    private boolean mShouldRun = true;

    private Thread mWorkerThread;

    private IntentFilter mNetworkIntentFilter;

    private BroadcastReceiver mNetworkReceiver;

    // this is to keep an updated list of all the cached calls that still need
    // to be made so the worker threads will not queue one more than once.
    Set<Long> mRequestLookup = ConcurrentHashMap.newKeySet();

    private Handler handler;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Each online broadcast calls initWorkerThread, which starts another thread every time.
        // Earlier threads keep looping while mShouldRun stays true.
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (Globals.isOnline(context)) {
                    mShouldRun = true;
                    initWorkerThread();

                } else {
                    mShouldRun = false;

                }
            }
        };
        // The action string must match exactly what the connectivity broadcaster sends, or the
        // receiver never fires.
        mNetworkIntentFilter = new IntentFilter("com.dralatix.receiver.networkChangeReceiver.connectivityChanged");
        registerReceiver(mNetworkReceiver, mNetworkIntentFilter);

        mCacheManager = WebServiceCacheManager.getWebServiceCacheManager();
        if (Globals.isOnline(this) && mCacheManager != null) {
            mShouldRun = true;
            initWorkerThread();
        } else if (Globals.isOnline(this) && mCacheManager == null) {

            // The manager is looked up a second time in case it was not ready on the first call.
            mCacheManager = WebServiceCacheManager.getWebServiceCacheManager();
            if (mCacheManager != null) {
                mShouldRun = true;
                initWorkerThread();
            }

        } else {
            mShouldRun = false;
        }

        // The handler is bound to the thread that runs onCreate. Toasts posted through it
        // therefore run there, not on the worker thread.
        handler = new Handler();

    }

    /**
     * Should start the worker thread to empty the cache for web services.
     */
    private void initWorkerThread() {
        if (mCacheManager != null) {
            mWorkerThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.e(TAG, "STARTING TO EMPTY THE CACHES");
                    emptyCaches();
                }
            });
            mWorkerThread.start();
        } else {
            // The recursive call happens only when the lookup now succeeds, so this goes at most
            // one level deep.
            Log.e(TAG, "CacheManager IS NOT INIT - RE-INIT...");
            mCacheManager = WebServiceCacheManager.getWebServiceCacheManager();
            if (mCacheManager != null) {
                mShouldRun = true;
                initWorkerThread();

            }
        }
    }

    /**
     * Handles emptying the cache when there is a network connection available.
     * This is one of the reasons for the worker thread.
     */
    private void emptyCaches() {

        // this is the main loop for this method - when this is false we want to
        // be done.
        while (mShouldRun) {

            // if there is no connection availabe the caches can not be emptied
            WebServiceCacheManager.CachedRequestBundle requestBundle = mCacheManager.getNextCache();
            // The entry is fetched before the connectivity check and is discarded when offline, so
            // nothing is sent without a network.
            if (!Globals.isOnline(this)) {
                requestBundle = null;
            }

            // if there are no queued caches left or no connection available
            if (requestBundle == null) {
                try {
                    // The worker polls every 15000 ms (15 s) while the cache is empty or the
                    // device is offline.
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // add is atomic, so only the worker that adds the ID sends the request.
                if (mRequestLookup.add(requestBundle.getId())) {
                    WebService ws;
                    Bundle extras = new Bundle();
                    extras.putLong("ID", requestBundle.getId());
                    // An empty request string marks a JSON-RPC entry whose params are stored as a
                    // JSON array. Otherwise the stored request is posted as-is through WebService.
                    if (TextUtils.isEmpty(requestBundle.getRequest())) {
                        ws = new JSONRPCWebService(getWebServiceCallback(), extras);
                        try {
                            JSONArray jsonArray = new JSONArray(requestBundle.getCachedParams());
                            // invoke blocks this worker thread, so one worker sends one cached
                            // request at a time.
                            ((JSONRPCWebService) ws).invoke(requestBundle.getMethod(), requestBundle.getMethodType(),
                                    jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {

                        ws = new WebService(getWebServiceCallback(), extras);
                        ws.invoke(requestBundle.getMethod(), requestBundle.getMethodType(),
                                requestBundle.getRequest());

                    }
                }
            }
        }

    }

    /**
     * Stop the worker thread from emptying the caches
     */
    public void stop() {
        // The loop only checks the flag between iterations, so a worker may finish its current
        // request or 15 s sleep first.
        mShouldRun = false;
    }

    /**
     * private class to handle callbacks from web services fired on a
     * background thread.
     *
     * @return
     */
    private WebServiceCallback getWebServiceCallback() {
        // These callbacks run on the worker thread. Anything touching the UI has to go through the
        // handler.
        return new WebServiceCallback() {

            @Override
            public void webServiceCallback(ArrayList<? extends ActiveRecord> output,
                    Bundle extras) {

                if (extras.containsKey("ID")) {
                    // A successful send removes the entry from the persistent cache by the ID
                    // placed in extras.
                    mCacheManager.deleteCache(extras.getLong("ID"));
                    if (mRequestLookup.contains(extras.getLong("ID"))) {
                        mRequestLookup.remove(extras.getLong("ID"));
                    }
                }

				/*
                 * Display any relevant text the games web service needs
				 */
                String message = "";
                // The header comes first, then a space, then the text. For example "Great" and
                // "You won" give "Great You won". If either is empty, the other is shown alone.
                if (extras.containsKey("gameResponseHeaderText")
                        && !TextUtils.isEmpty(extras.getString("gameResponseHeaderText"))) {
                    message += extras.getString("gameResponseHeaderText") + " ";

                }
                if (extras.containsKey("gameResponseText")
                        && !TextUtils.isEmpty(extras.getString("gameResponseText"))) {
                    message += extras.getString("gameResponseText");
                }
                final String messageToDisplay = message;
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (!TextUtils.isEmpty(messageToDisplay)) {
                            ActivityUtility.showSmartToastMessage(WebServiceCacheService.this,
                                    messageToDisplay);
                        }

                    }
                });

            }

            @Override
            public void webServiceFail(String error, Bundle extras) {

                // A failure only raises the attempt count. Failures without an ID in extras are
                // ignored.
                if (extras != null && extras.containsKey("ID")) {
                    mCacheManager.increaseAttempCount(extras.getLong("ID"));
                }

            }
        };
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "START SERVICE " + TAG + " - " + startId + ": " + intent);
        // A null intent starts no new worker here. onCreate has already started one if the device
        // was online.
        if (intent != null) {
            mCacheManager = WebServiceCacheManager.getWebServiceCacheManager();
            mShouldRun = true;
            initWorkerThread();
        }
        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // again with a null intent.
        return Service.START_STICKY;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // The receiver registered in onCreate has to be unregistered here, or it outlives the
        // service.
        unregisterReceiver(mNetworkReceiver);
        // Workers end at their next check of the flag. The manager is kept, since a worker may
        // still be finishing a request whose callback deletes or updates its entry.
        stop();
        super.onDestroy();
    }

}
