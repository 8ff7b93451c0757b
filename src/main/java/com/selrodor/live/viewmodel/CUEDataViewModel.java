/*
 * Holds the shared cue data and derives from it every lookup the tone listeners need. Each
 * setTriggerFlag call makes the repository load data again; each loaded CUEData goes through
 * cueDataLive, which starts media preloading and posts the demo track URL into demoUrlSource, and
 * the three map LiveData rebuild their tables from every cueDataLive value. Tone availability and
 * track access are separate chains, driven by setToneSource and by setDemoUrl or the loaded data.
 * Nothing loads until setTriggerFlag is called and a result is observed, since the transformations
 * run only for active observers.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.arch.core.util.Function;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.support.v4.util.Pair;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.model.photo.CueMessage;
import com.selrodor.live.model.trivia.TriviaGame;
import com.selrodor.live.repository.CueDataRepository;
import com.selrodor.live.repository.MediaPreloader;
import com.selrodor.live.repository.PathValidator;
import com.selrodor.live.repository.RemoteConfigLoader;
import com.selrodor.live.config.StringPair;
import com.selrodor.live.utils.media.ClientInfo;
import com.selrodor.live.utils.mapping.LightShowMapper;
import com.selrodor.live.utils.mapping.SelfieCamMapper;
import com.selrodor.live.utils.mapping.TriviaGameMapper;

import java.util.Map;

/**
 * Primary ViewModel.
 */
public class CUEDataViewModel extends AndroidViewModel {

    private final CueDataRepository cueDataRepository;
    private final RemoteConfigLoader configLoader;
    private final MediaPreloader mediaPreloader;
    private final PathValidator pathValidator;

    private final LightShowMapper lightShowMapper;
    private final SelfieCamMapper selfieCamMapper;
    private final TriviaGameMapper triviaGameMapper;

    /**
     * Fed by the flag chain through an observer that posts each value back into it, so readers of
     * this field and of the three maps see data only after that post reaches the main thread.
     */
    private final MediatorLiveData<CUEData> cueDataLive;
    private final MutableLiveData<Boolean> triggerFlag;
    private final MutableLiveData<StringPair> toneSource;
    private final MutableLiveData<String> demoUrlSource;

    /**
     * Pairs each loaded CUEData with the flag value that started its load; only the CUEData half
     * reaches cueDataLive.
     */
    private final LiveData<Pair<Boolean, CUEData>> dataWithFlag;
    private final LiveData<Map<String, Alert>> lightShowMaps;
    private final LiveData<Map<String, CueMessage>> selfieCamMaps;
    private final LiveData<Map<String, TriviaGame>> triviaGameMaps;
    private final LiveData<Boolean> toneAvailable;
    private final LiveData<Pair<String, Boolean>> trackStatus;

    public CUEDataViewModel(final Application application) {
        super(application);

        lightShowMapper = new LightShowMapper();
        selfieCamMapper = new SelfieCamMapper();
        triviaGameMapper = new TriviaGameMapper();

        triggerFlag = new MutableLiveData<>();
        toneSource = new MutableLiveData<>();
        demoUrlSource = new MutableLiveData<>();

        cueDataRepository = new CueDataRepository(application);
        configLoader = new RemoteConfigLoader(application);
        pathValidator = new PathValidator(application);
        mediaPreloader = new MediaPreloader(application);

        // Each new StringPair swaps in the LiveData from loadConfig, and switchMap stops listening
        // to the one for the previous pair, so a late result for an older pair is not delivered.
        toneAvailable = Transformations.switchMap(
                toneSource,
                new Function<StringPair, LiveData<Boolean>>() {
                    @Override
                    public LiveData<Boolean> apply(final StringPair input) {
                        return configLoader.loadConfig(input);
                    }
                });

        trackStatus = Transformations.switchMap(
                demoUrlSource,
                new Function<String, LiveData<Pair<String, Boolean>>>() {
                    @Override
                    public LiveData<Pair<String, Boolean>> apply(final String input) {

                        // Returning null makes switchMap drop the previous access check without
                        // adding a new one, so trackStatus keeps its last value instead of getting
                        // one for a null URL.
                        if (input == null) {
                            return null;
                        } else {
                            return pathValidator.checkAccess(input);
                        }

                    }
                });

        dataWithFlag = Transformations.switchMap(
                triggerFlag,
                new Function<Boolean, LiveData<Pair<Boolean, CUEData>>>() {
                    @Override
                    public LiveData<Pair<Boolean, CUEData>> apply(final Boolean triggerInput) {

                        // A fresh repository load for each flag value, even a repeated true; the
                        // map pairs every value that load emits with that same flag.
                        final LiveData<CUEData> source = cueDataRepository.loadData();

                        return Transformations.map(
                                source,
                                new Function<CUEData, Pair<Boolean, CUEData>>() {
                                    @Override
                                    public Pair<Boolean, CUEData> apply(final CUEData input) {
                                        return new Pair<>(triggerInput, input);
                                    }
                                });
                    }
                });

        cueDataLive = new MediatorLiveData<>();
        // The mapped source runs only while cueDataLive has an active observer, directly or
        // through the three map LiveData, so the demo URL is published only then.
        cueDataLive.addSource(Transformations.map(
                dataWithFlag,
                new Function<Pair<Boolean, CUEData>, CUEData>() {
                    @Override
                    public CUEData apply(final Pair<Boolean, CUEData> input) {

                        // postValue is used, so the access check for this URL starts on a later
                        // main-thread pass and replaces any URL set earlier through setDemoUrl.
                        if (input.second != null) {
                            demoUrlSource.postValue(input.second.getDemoTrackUrl());
                        }

                        return input.second;
                    }
                }), new Observer<CUEData>() {
            @Override
            public void onChanged(final CUEData cueData) {

                // Media is preloaded for each non-null load unless ClientInfo reports the default
                // client; null data still reaches cueDataLive.
                if (cueData != null && !ClientInfo.isDefaultClient(application)) {
                    mediaPreloader.preloadMedia(cueData);
                }

                cueDataLive.postValue(cueData);

            }
        });

        // Each non-null CUEData rebuilds the whole table; null gives a null map, which
        // TriggerLiveData ignores, keeping its previous entries. The two maps below follow the
        // same rule.
        lightShowMaps = Transformations.map(
                cueDataLive,
                new Function<CUEData, Map<String, Alert>>() {
                    @Override
                    public Map<String, Alert> apply(final CUEData input) {
                        if (input == null) {
                            return null;
                        }

                        return lightShowMapper.buildLightShowMap(input);
                    }
                });

        selfieCamMaps = Transformations.map(
                cueDataLive,
                new Function<CUEData, Map<String, CueMessage>>() {
                    @Override
                    public Map<String, CueMessage> apply(final CUEData input) {
                        if (input == null) {
                            return null;
                        }

                        return selfieCamMapper.buildSelfieCamMap(input);
                    }
                });

        triviaGameMaps = Transformations.map(
                cueDataLive,
                new Function<CUEData, Map<String, TriviaGame>>() {
                    @Override
                    public Map<String, TriviaGame> apply(final CUEData input) {
                        if (input == null) {
                            return null;
                        }

                        return triviaGameMapper.buildTriviaGameMap(input);
                    }
                });

    }

    public LiveData<CUEData> getCueData() {
        return cueDataLive;
    }

    public LiveData<Map<String, Alert>> getLightShowMaps() {
        return lightShowMaps;
    }

    public LiveData<Map<String, CueMessage>> getSelfieCamMaps() {
        return selfieCamMaps;
    }

    public LiveData<Map<String, TriviaGame>> getTriviaGameMaps() {
        return triviaGameMaps;
    }

    public LiveData<Boolean> getToneAvailable() {
        return toneAvailable;
    }

    public LiveData<Pair<String, Boolean>> getTrackStatus() {
        return trackStatus;
    }

    /**
     * Sets trigger flag.
     */
    public void setTriggerFlag(final boolean triggerInput) {
        // setValue must run on the main thread; setting the same flag again still starts a new
        // load, because LiveData dispatches every set value.
        triggerFlag.setValue(triggerInput);
    }

    public void setToneSource(final StringPair urlPair) {
        toneSource.setValue(urlPair);
    }

    /**
     * Sets demo url.
     *
     * @param demoUrl Client demo url
     */
    public void setDemoUrl(final String demoUrl) {
        // Competes with the URL posted from loaded data; whichever was set last decides which
        // access check trackStatus follows.
        demoUrlSource.setValue(demoUrl);
    }

}
