package com.dralatix.quickstart.model;

import android.text.TextUtils;

import com.dralatix.quickstart.configuration.Globals;
import com.dralatix.verizon.presidentsclub2014.R;

public class DatabaseInfo {

    /**
     * The conference database's context name from the settings, or the fallback when it is empty.
     */
    public static String getCurrentContextName(String fallback) {
        String contextName = Globals.context.getString(R.string.db_context_name);
        return TextUtils.isEmpty(contextName) ? fallback : contextName;
    }
}
