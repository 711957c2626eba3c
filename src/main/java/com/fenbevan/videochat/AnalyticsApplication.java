package com.fenbevan.videochat;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This app's subclass of the Application object. It creates the analytics
 * tracker on first use and keeps a single instance of it:
 * 
 * ((AnalyticsApplication)context.getApplicationContext()).getTracker()
 * 
 */
public class AnalyticsApplication extends Application {
    // Google Mobile Analytics
    private Tracker tracker;

    /**
     * Synchronized so that two threads calling at once still share one tracker instead of creating
     * two.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(
                    R.xml.analytics);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before any other class of the app is loaded, so that classes in the secondary dex
        // files can load.
        MultiDex.install(this);
    }
}
