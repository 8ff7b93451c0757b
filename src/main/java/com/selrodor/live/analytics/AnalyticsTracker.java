/*
 * Sends analytics events as local broadcasts inside the app process and registers receivers for
 * them. send packs the event name and every parameter as string extras on one fixed action.
 * register subscribes an EventReceiver to that same action, and the receiver splits the name back
 * out of the extras.
 */
package com.selrodor.live.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;

/**
 * This class allows to track any analytics event that could happen
 * somewhere in the application.
 */
public class AnalyticsTracker {

    private static final String ACTION = "com.selrodor.live.analytics.TRACK_EVENT";
    private static final String NAME_EXTRA = "cue:analytics:name";

    public static void send(Context context, AnalyticsEvent event) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(NAME_EXTRA, event.getName());
        Map<String, String> params = event.getParams();
        // Parameters share the extras with the name, so a parameter whose key equals NAME_EXTRA
        // replaces the event name.
        for (String key : params.keySet()) {
            intent.putExtra(key, params.get(key));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static <T extends EventReceiver> void register(Context context, T reciever) {
        IntentFilter filter = new IntentFilter(ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(reciever, filter);
    }

}
