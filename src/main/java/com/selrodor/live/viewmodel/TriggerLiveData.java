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
    private final Observer<Map<String, Alert>> lightShowObserver;
    private final Observer<Map<String, CueMessage>> selfieCamObserver;
    private final Observer<Map<String, TriviaGame>> triviaGameObserver;

    private final Map<String, Alert> lightShowTones;
    private final Map<String, CueMessage> selfieCamTones;
    private final Map<String, TriviaGame> triviaGameTones;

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
        lightShowObserver = new Observer<Map<String, Alert>>() {
            @Override
            public void onChanged(Map<String, Alert> map) {
                if (map == null) {
                    return;
                }

                // Cleared and refilled rather than replaced, so lookups always read the same map
                // instance. A null map keeps the old entries.
                lightShowTones.clear();
                lightShowTones.putAll(map);
            }
        };
        selfieCamObserver = new Observer<Map<String, CueMessage>>() {
            @Override
            public void onChanged(Map<String, CueMessage> map) {
                if (map == null) {
                    return;
                }

                selfieCamTones.clear();
                selfieCamTones.putAll(map);
            }
        };
        triviaGameObserver = new Observer<Map<String, TriviaGame>>() {
            @Override
            public void onChanged(Map<String, TriviaGame> map) {
                if (map == null) {
                    return;
                }

                triviaGameTones.clear();
                triviaGameTones.putAll(map);
            }
        };
        lightShowTones = new HashMap<>();
        selfieCamTones = new HashMap<>();
        triviaGameTones = new HashMap<>();

        appContext = application.getApplicationContext();
    }

    void bindCueData(final LiveData<CUEData> source) {
        addSource(source, cueDataObserver);
    }

    void bindLightShowTones(final LiveData<Map<String, Alert>> source) {
        addSource(source, lightShowObserver);
    }

    void bindSelfieCamTones(final LiveData<Map<String, CueMessage>> source) {
        addSource(source, selfieCamObserver);
    }

    void bindTriviaGameTones(final LiveData<Map<String, TriviaGame>> source) {
        addSource(source, triviaGameObserver);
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

        postValue(resolveTone(incomingTrigger));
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

            postValue(resolveTone(cleanTrigger));
        }

    }

    private CUETone resolveTone(final String incoming) {
        // Null or empty input gives an empty tone of unknown type and consults no map.
        if (TextUtils.isEmpty(incoming)) {
            return new CUETone(CUETone.EMPTY_TONE, CUETone.TONE_TYPE_ID_UNKNOWN, null);
        }

        final String demoTrigger;
        // The resource demo trigger is used when no data has loaded yet or the data has none.
        if (cueData == null || TextUtils.isEmpty(cueData.getDemoTrigger())) {
            demoTrigger = appContext.getString(CUEResources.StringRes.cue_demo_trigger);
        } else {
            demoTrigger = cueData.getDemoTrigger();
        }

        // The demo trigger matches ignoring case and wins over every map; its tone carries the
        // lightShowTones entry, which may be null. Exact keys follow in the order trivia game,
        // light show, selfie cam. The second argument is the tone type of the map that matched.
        if (demoTrigger.equalsIgnoreCase(incoming)) {
            return new CUETone(incoming, CUETone.TONE_TYPE_ID_DEMO, lightShowTones.get(incoming));
        } else if (triviaGameTones.containsKey(incoming)) {
            return new CUETone(incoming, CUETone.TONE_TYPE_ID_TRIVIA, triviaGameTones.get(incoming));
        } else if (lightShowTones.containsKey(incoming)) {
            return new CUETone(incoming, CUETone.TONE_TYPE_ID_LIGHTSHOW, lightShowTones.get(incoming));
        } else if (selfieCamTones.containsKey(incoming)) {
            return new CUETone(incoming, CUETone.TONE_TYPE_ID_SELFIECAM, selfieCamTones.get(incoming));
        } else {

            // Fuzzy matching if there is not an exact match for the trigger value
            final int lightShowMaxErrors = ClientInfo.getDiffMinutesOrDefault(cueData, 0);
            final int selfieCamMaxErrors = ClientInfo.getDiffMinutesOrDefault(cueData, 0);
            final int triviaGameMaxErrors = ClientInfo.getDiffMinutesOrDefault(cueData, 0);

            // Near matches are tried in the order light show, selfie cam, trivia game, unlike the
            // exact order. The tone carries the matched key, not the incoming string.
            final ClientInfo.ClosestMatch<Alert> lightShowMatch = ClientInfo.findClosest(lightShowTones, lightShowMaxErrors, incoming);
            if (lightShowMatch != null) {
                return new CUETone(lightShowMatch.getKey(), CUETone.TONE_TYPE_ID_LIGHTSHOW, lightShowTones.get(lightShowMatch.getKey()));
            }

            final ClientInfo.ClosestMatch<CueMessage> selfieCamMatch = ClientInfo.findClosest(selfieCamTones, selfieCamMaxErrors, incoming);
            if (selfieCamMatch != null) {
                return new CUETone(selfieCamMatch.getKey(), CUETone.TONE_TYPE_ID_SELFIECAM, selfieCamTones.get(selfieCamMatch.getKey()));
            }

            final ClientInfo.ClosestMatch<TriviaGame> triviaGameMatch = ClientInfo.findClosest(triviaGameTones, triviaGameMaxErrors, incoming);
            if (triviaGameMatch != null) {
                return new CUETone(triviaGameMatch.getKey(), CUETone.TONE_TYPE_ID_TRIVIA, triviaGameTones.get(triviaGameMatch.getKey()));
            }

            // Input that matches nothing still emits a tone, of unknown type and with no payload.
            return new CUETone(incoming, CUETone.TONE_TYPE_ID_UNKNOWN, null);
        }
    }

}
