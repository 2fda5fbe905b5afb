/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics): a tracking
 * service that can't be had here. It keeps the current screen name and logs each hit instead of
 * sending it anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.d("Tracker", "hit " + params + " screen=" + screenName);
    }
}
