/*
 * Base receiver for the tracking broadcast: it ignores other actions, takes the event name out of
 * the extras, and passes the remaining extras to onTrackEvent as the parameters.
 */
package com.selrodor.live.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class EventReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.selrodor.live.analytics.TRACK_EVENT".equals(intent.getAction())) {
            return;
        }

        String name = intent.getStringExtra("cue:analytics:name");
        // The Bundle is a copy, so removing the name leaves the intent's own extras unchanged.
        Bundle params = new Bundle(intent.getExtras());
        params.remove("cue:analytics:name");

        onTrackEvent(name, params);
    }

    protected abstract void onTrackEvent(String name, Bundle params);

}
