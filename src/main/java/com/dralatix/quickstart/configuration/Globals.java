package com.dralatix.quickstart.configuration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatix.verizon.presidentsclub2014.R;

import java.util.ArrayList;

public class Globals {

    public static Context context;

    private static final ArrayList<QMComponent> sComponents = new ArrayList<QMComponent>();

    /**
     * The server's addresses and the database folder, read from the settings at start.
     */
    public static class CUSTOM {
        public static String WEB_SERVICE_URL;
        public static String DB_DOWNLOAD_URL;
        public static String DB_LOCATION;
    }

    /**
     * Called by the application at start: keeps its context and reads the settings and the
     * configured components.
     */
    public static void init(Context appContext) {
        context = appContext;
        CUSTOM.WEB_SERVICE_URL = appContext.getString(R.string.web_service_url);
        CUSTOM.DB_DOWNLOAD_URL = appContext.getString(R.string.db_download_url);
        CUSTOM.DB_LOCATION = appContext.getDatabasePath("ConferenceDB.db").getParent();
        sComponents.clear();
        for (String activityClassName : appContext.getResources().getStringArray(R.array.components)) {
            sComponents.add(new QMComponent(activityClassName));
        }
    }

    /**
     * Returns the configured component whose activity is this class, or null.
     */
    public static QMComponent getComponentWithClass(Class activityClass) {
        for (QMComponent component : sComponents) {
            if (component.getActivityClassName().equals(activityClass.getName())) {
                return component;
            }
        }
        return null;
    }

    /**
     * A null context means the application's.
     */
    public static boolean isOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) (c == null ? context : c)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
