/*
 * Starts the app: it sets up the shared configuration, forwards system connectivity changes to the
 * app's own broadcast, and starts WebServiceCacheService.
 */
package com.dralatix.verizon.presidentsclub2014;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.receiver.NetworkChangeReceiver;
import com.dralatix.webservice.WebServiceCacheService;

public class ConferenceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, because the database, web-service and component code all read
        // Globals.context and the settings it loads.
        Globals.init(this);
        // Apps targeting API 24 or higher get CONNECTIVITY_ACTION only through a registered receiver.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        startService(new Intent(this, WebServiceCacheService.class));
    }
}
