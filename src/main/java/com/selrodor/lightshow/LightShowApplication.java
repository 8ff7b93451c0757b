package com.selrodor.lightshow;

import android.app.Application;

import com.selrodor.live.analytics.AnalyticsTracker;

/**
 * The app's Application: forwards every tracked analytics event to LightShowAnalytics.
 */
public class LightShowApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsTracker.register(this, new LightShowAnalytics(this));
    }
}
