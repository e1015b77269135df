/*
 * Callback contract for a web-service request: on success it gets the parsed records and an extras
 * bundle, and on failure an error text with extras.
 */
package com.dralatix.webservice;

import android.os.Bundle;

import com.dralatix.quickstart.activerecord.ActiveRecord;

import java.util.ArrayList;

/**
 * Receives the outcome of a web-service request.
 */
public interface WebServiceCallback {

    public void webServiceCallback(ArrayList<? extends ActiveRecord> output, Bundle extras);

    public void webServiceFail(String error, Bundle extras);
}
