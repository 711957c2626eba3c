package com.fenbevan.videochat;

import android.app.Application;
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
    public void onCreate() {
        super.onCreate();

        // Runs after super.onCreate so that classes in the secondary dex files can load.
        MultiDex.install(this);
    }
}
