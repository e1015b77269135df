/*
 * Shows a message to the user as a long toast in the given context.
 */
package com.dralatix.utility;

import android.content.Context;
import android.widget.Toast;

public class ActivityUtility {

    public static void showSmartToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
