package com.dralatix.conference.message;

import android.app.Activity;

/**
 * The screen of this component; the data layer uses it only as the component's class.
 */
public class MessageCenterActivity extends Activity {
}
