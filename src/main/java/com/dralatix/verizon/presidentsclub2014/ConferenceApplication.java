package com.dralatix.verizon.presidentsclub2014;

import android.app.Application;
import android.content.Intent;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.webservice.WebServiceCacheService;

public class ConferenceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Globals.init(this);
        startService(new Intent(this, WebServiceCacheService.class));
    }
}
