/*
 * Exposes tones heard by the engine or passed to processTone as one LiveData of CUETone. The
 * TriggerLiveData it owns resolves each trigger string against the cue data and tone maps that
 * bindSources attaches, so until bindSources is called only the default demo trigger can match.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.support.annotation.Keep;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.photo.CueMessage;
import com.selrodor.live.model.trivia.TriviaGame;

import java.util.Map;

/**
 * ViewModel used by containers to listen for CUETones.
 */
public class CUEToneViewModel extends AndroidViewModel {

    private final TriggerLiveData triggerSource;

    /**
     * Package-private, so only code in this package, such as the factory, can build it.
     */
    CUEToneViewModel(final Application application) {
        super(application);

        triggerSource = new TriggerLiveData(application);
    }

    /**
     * Returns CUETone.LiveData object.
     *
     * @return CUETone.LiveData object
     */
    @Keep
    public LiveData<CUETone> getTrigger() {
        return triggerSource;
    }

    /**
     * Sets incoming trigger to compute action.
     *
     * @param trigger Received trigger info.
     */
    @Keep
    public void processTone(final String trigger) {
        // Resolves the string like an engine trigger but without comma stripping or the analytics
        // event, then posts the tone.
        triggerSource.onTrigger(trigger);
    }

    void bindSources(final LiveData<CUEData> cueDataLive, final LiveData<Map<String, Alert>> lightShowMaps,
                     final LiveData<Map<String, CueMessage>> selfieCamMaps, final LiveData<Map<String, TriviaGame>> triviaGameMaps) {
        triggerSource.bindCueData(cueDataLive);
        triggerSource.bindLightShowTones(lightShowMaps);
        triggerSource.bindSelfieCamTones(selfieCamMaps);
        triggerSource.bindTriviaGameTones(triviaGameMaps);
    }

}
