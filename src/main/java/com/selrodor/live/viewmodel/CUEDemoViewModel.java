/*
 * Turns a demo id and key into track URIs: requestDemo sets a pair, and the switchMap asks the
 * repository for tracks and follows only the LiveData of the newest request.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.arch.core.util.Function;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.support.v4.util.Pair;

import com.selrodor.live.repository.TrackUriRepository;

/**
 * Demo ViewModel.
 */
public class CUEDemoViewModel extends AndroidViewModel {

    private final MutableLiveData<Pair<String, String>> demoInput;
    private final LiveData<TrackUriRepository.TrackUris> demoResult;
    /**
     * Assigned after the switchMap is built; the function reads this field only when a pair
     * arrives, which is after the constructor returns.
     */
    private TrackUriRepository demoRepository;

    public CUEDemoViewModel(final Application application) {
        super(application);

        demoInput = new MutableLiveData<>();
        demoResult = Transformations.switchMap(
                demoInput,
                new Function<Pair<String, String>, LiveData<TrackUriRepository.TrackUris>>() {
                    @Override
                    public LiveData<TrackUriRepository.TrackUris> apply(final Pair<String, String> input) {
                        return demoRepository.getTracks(input.first, input.second);
                    }
                });

        demoRepository = new TrackUriRepository(application);

    }

    /**
     * Returns TrackUris.LiveData object.
     *
     * @return TrackUris.LiveData
     */
    public LiveData<TrackUriRepository.TrackUris> getDemoResult() {
        return demoResult;
    }

    /**
     * Passes a demo id and key into the repository.
     *
     * @param id Demo id.
     * @param key Demo key.
     */
    public void requestDemo(final String id, final String key) {
        // Must be called on the main thread; the repository is asked only while getDemoResult has
        // an active observer.
        demoInput.setValue(new Pair<>(id, key));
    }

}
