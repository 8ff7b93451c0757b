package com.selrodor.live.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.text.TextUtils;

import com.selrodor.engine.android_wrapper.Wrapper;
import com.selrodor.engine.android_wrapper.WrapperCallbackInterface;
import com.selrodor.live.CUEResources;
import com.selrodor.live.analytics.AnalyticsEvent;
import com.selrodor.live.analytics.AnalyticsTracker;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.photo.CueMessage;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.media.ClientInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Emits a CUETone for each trigger, resolved against the latest CUEData and keyed maps copied from
 * the bound sources.
 */
class TriggerLiveData extends MediatorLiveData<CUETone> {

    private final Context appContext;
    private final WrapperCallbackInterface callback;
    private final Observer<CUEData> cueDataObserver;
    private final Observer<Map<String, Alert>> ledObserver;
    private final Observer<Map<String, CueMessage>> lightObserver;
    private final Observer<Map<String, TriviaGame>> scoreObserver;

    private final Map<String, Alert> ledTones;
    private final Map<String, CueMessage> lightTones;
    private final Map<String, TriviaGame> scoreTones;

    private CUEData cueData;

    TriggerLiveData(final Context application) {
        callback = new TriggerCallback();
        cueDataObserver = new Observer<CUEData>() {
            @Override
            public void onChanged(CUEData data) {
                // Null data is ignored, so the last loaded CUEData stays in use.
                if (data != null) {
                    cueData = data;
                }
            }
        };
        ledObserver = new Observer<Map<String, Alert>>() {
            @Override
            public void onChanged(Map<String, Alert> map) {
                if (map == null) {
                    return;
                }

                // Cleared and refilled rather than replaced, so lookups always read the same map
                // instance. A null map keeps the old entries.
                ledTones.clear();
                ledTones.putAll(map);
            }
        };
        lightObserver = new Observer<Map<String, CueMessage>>() {
            @Override
            public void onChanged(Map<String, CueMessage> map) {
                if (map == null) {
                    return;
                }

                lightTones.clear();
                lightTones.putAll(map);
            }
        };
        scoreObserver = new Observer<Map<String, TriviaGame>>() {
            @Override
            public void onChanged(Map<String, TriviaGame> map) {
                if (map == null) {
                    return;
                }

                scoreTones.clear();
                scoreTones.putAll(map);
            }
        };
        ledTones = new HashMap<>();
        lightTones = new HashMap<>();
        scoreTones = new HashMap<>();

        appContext = application.getApplicationContext();
    }

    void bindCueData(final LiveData<CUEData> source) {
        addSource(source, cueDataObserver);
    }

    void bindLedTones(final LiveData<Map<String, Alert>> source) {
        addSource(source, ledObserver);
    }

    void bindLightTones(final LiveData<Map<String, CueMessage>> source) {
        addSource(source, lightObserver);
    }

    void bindScoreTones(final LiveData<Map<String, TriviaGame>> source) {
        addSource(source, scoreObserver);
    }

    @Override
    protected void onActive() {
        super.onActive();

        // The engine callback is set here and cleared in onInactive(), so heard triggers arrive only
        // between the two calls.
        Wrapper.getInstance().setTriggerCallback(callback);
    }

    @Override
    protected void onInactive() {
        Wrapper.getInstance().setTriggerCallback(null);

        super.onInactive();
    }

    public void onTrigger(final String incomingTrigger) {

        final CUETone tone = resolveTone(incomingTrigger);

        postValue(tone);
    }

    private class TriggerCallback implements WrapperCallbackInterface {

        /**
         * Triggers process via CUE SDK callback. Updates live data value.
         *
         * @param incomingTrigger Incoming trigger value.
         */
        @Override
        public void gotTrigger(final String incomingTrigger) {
            // Commas are stripped before logging and lookup, so "12,345" is logged and looked up
            // as "12345".
            final String cleanTrigger = incomingTrigger.replace(",", "");
            final AnalyticsEvent event = new AnalyticsEvent.Builder("event_triggerHeard")
                    .put("trigger", cleanTrigger)
                    .build();
            AnalyticsTracker.send(appContext, event);

            final CUETone tone = resolveTone(cleanTrigger);

            postValue(tone);
        }

    }

    private CUETone resolveTone(final String incoming) {
        // Null or empty input gives an empty tone with type 0 and consults no map.
        if (TextUtils.isEmpty(incoming)) {
            return new CUETone("", 0, null);
        }

        final String demoTrigger;
        // The resource demo trigger is used when no data has loaded yet or the data has none.
        if (cueData == null || TextUtils.isEmpty(cueData.getDemoTrigger())) {
            demoTrigger = appContext.getString(CUEResources.StringRes.cue_demo_trigger);
        } else {
            demoTrigger = cueData.getDemoTrigger();
        }

        // The demo trigger matches ignoring case and wins over every map; its tone carries the
        // ledTones entry, which may be null. Exact keys follow in the order score, led, light. The
        // second argument is 1 for demo, 2 for ledTones, 3 for lightTones, 4 for scoreTones and 0
        // for no match.
        if (demoTrigger.equalsIgnoreCase(incoming)) {
            return new CUETone(incoming, 1, ledTones.get(incoming));
        } else if (scoreTones.containsKey(incoming)) {
            return new CUETone(incoming, 4, scoreTones.get(incoming));
        } else if (ledTones.containsKey(incoming)) {
            return new CUETone(incoming, 2, ledTones.get(incoming));
        } else if (lightTones.containsKey(incoming)) {
            return new CUETone(incoming, 3, lightTones.get(incoming));
        } else {

            // Fuzzy matching if there is not an exact match for the trigger value
            final int diffLed = ClientInfo.getDiffMinutesOrDefault(cueData, 0);
            final int diffLight = ClientInfo.getDiffMinutesOrDefault(cueData, 0);
            final int diffScore = ClientInfo.getDiffMinutesOrDefault(cueData, 0);

            // Near matches are tried in the order led, light, score, unlike the exact order. The
            // tone carries the matched key, not the incoming string.
            final ClientInfo.ClosestMatch ledMatch = ClientInfo.findClosest(ledTones, diffLed, incoming);
            if (ledMatch != null) {
                return new CUETone(ledMatch.getKey(), 2, ledTones.get(ledMatch.getKey()));
            }

            final ClientInfo.ClosestMatch lightMatch = ClientInfo.findClosest(lightTones, diffLight, incoming);
            if (lightMatch != null) {
                return new CUETone(lightMatch.getKey(), 3, lightTones.get(lightMatch.getKey()));
            }

            final ClientInfo.ClosestMatch scoreMatch = ClientInfo.findClosest(scoreTones, diffScore, incoming);
            if (scoreMatch != null) {
                return new CUETone(scoreMatch.getKey(), 4, scoreTones.get(scoreMatch.getKey()));
            }

            // Input that matches nothing still emits a tone, with type 0 and no payload.
            return new CUETone(incoming, 0, null);
        }
    }

}
