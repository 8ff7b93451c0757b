/*
 * Feeds TriggerLiveData fixed cue data and three tone maps, then sends it triggers and checks
 * which tone it emits, written as "type trigger". Every key in a map points to one shared model
 * object, so only the key lookup decides the result. The live data is observed before any trigger
 * is sent. The main looper is idled after each trigger so the new value can be read.
 */
package com.selrodor.live.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.os.Looper;

import com.google.gson.Gson;
import com.selrodor.engine.android_wrapper.Wrapper;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.photo.CueMessage;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.utils.LiveDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TriggerLiveDataTest {

    @Test
    public void resolvesDemoThenExactThenNearKeys() throws Exception {
        TriggerLiveData live = new TriggerLiveData(RuntimeEnvironment.getApplication());
        // The demo trigger "Ab9" differs in case from both the incoming "aB9" and the trivia key
        // "aB9".
        live.bindCueData(source(new Gson().fromJson("{\"diffMin\": \"1\", \"demoTrigger\": \"Ab9\"}", CUEData.class)));
        live.bindLightShowTones(source(map(new Alert(), "100", "200")));
        live.bindSelfieCamTones(source(map(new CueMessage(), "100", "200", "300")));
        live.bindTriviaGameTones(source(map(new TriviaGame(), "100", "310", "aB9")));
        // Observed as the app does, which also hands the engine its trigger callback.
        live.observeForever(LiveDataUtils.<CUETone>createDumbObserver());

        // The demo trigger is expected to win over the trivia key with the same letters, giving
        // type 1.
        assertTone(live, "aB9", "1 aB9");
        // "100" is a key in all three maps, and the trivia tone, type 4, is expected.
        assertTone(live, "100", "4 100");
        assertTone(live, "200", "2 200");
        assertTone(live, "300", "3 300");
        // No map has "201", so the near light-show key "200" is expected.
        assertTone(live, "201", "2 200");
        assertTone(live, "301", "3 300");
        assertTone(live, "319", "4 310");
        // With no exact or near key, type 0 is expected, carrying the raw trigger.
        assertTone(live, "399", "0 399");

        // A trigger as the engine hands it over, with commas.
        Method heard = Wrapper.class.getDeclaredMethod("gotTriggerFromJNI", String.class);
        heard.setAccessible(true);
        heard.invoke(Wrapper.getInstance(), "2,00");
        // "2,00" is expected to resolve to the light-show key "200", so the commas are dropped
        // before lookup.
        assertTone(live, null, "2 200");
    }

    private static void assertTone(TriggerLiveData live, String incoming, String expected) {
        if (incoming != null) {
            live.onTrigger(incoming);
        }
        // Values are delivered on the main looper, and idling it runs them before getValue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, live.getValue().getType() + " " + live.getValue().getTrigger());
    }

    private static <T> MutableLiveData<T> source(T value) {
        MutableLiveData<T> data = new MutableLiveData<>();
        data.setValue(value);
        return data;
    }

    /**
     * Maps each given key to the same value, for example "100" and "200" to one Alert.
     */
    private static <T> Map<String, T> map(T value, String... keys) {
        Map<String, T> map = new HashMap<>();
        for (String key : keys) {
            map.put(key, value);
        }
        return map;
    }
}
