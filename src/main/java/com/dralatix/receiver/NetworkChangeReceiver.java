package com.dralatix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the system's connectivity change on to the app's own listeners, such as
 * WebServiceCacheService.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String CONNECTIVITY_CHANGED = "com.dralatix.receiver.networkChangeReceiver.connectivityChanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent(CONNECTIVITY_CHANGED));
    }
}
