package com.dralatix.quickstart.configuration;

/**
 * One component of the app, configured by the activity class that shows it.
 */
public class QMComponent {

    private final String mActivityClassName;

    public QMComponent(String activityClassName) {
        mActivityClassName = activityClassName;
    }

    public String getActivityClassName() {
        return mActivityClassName;
    }
}
