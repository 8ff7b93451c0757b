/*
 * Forwards each tracked event name and its parameter bundle unchanged to Firebase Analytics. The
 * Firebase instance is fetched from the application context when the receiver is built.
 */
package com.selrodor.lightshow;

import android.content.Context;
import android.os.Bundle;

import com.selrodor.live.analytics.EventReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

public class LightShowAnalytics extends EventReceiver {

    private final FirebaseAnalytics analytics;

    LightShowAnalytics(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    @Override
    protected void onTrackEvent(String event, Bundle params) {
        analytics.logEvent(event, params);
    }
}
