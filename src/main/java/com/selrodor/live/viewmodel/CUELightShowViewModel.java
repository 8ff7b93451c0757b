/*
 * Schedules light shows from alerts through a PlaybackScheduler: requestLightShow sets the alert,
 * the switchMap passes it to schedule and exposes events from the newest schedule only, and
 * stopLightShow cancels on the scheduler directly, outside the LiveData chain.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.arch.core.util.Function;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;

import com.selrodor.live.model.alert.Alert;
import com.selrodor.live.repository.PlaybackScheduler;

/**
 * LightShow ViewModel.
 */
public class CUELightShowViewModel extends AndroidViewModel {

    private final MutableLiveData<Alert> lightInput;
    private final LiveData<PlaybackScheduler.ScheduleEvent> lightResult;
    /**
     * Created after the switchMap; the function reads this field only when an alert arrives, so
     * the order does no harm.
     */
    private PlaybackScheduler lightShowRepository;

    public CUELightShowViewModel(final Application application) {
        super(application);

        lightInput = new MutableLiveData<>();
        lightResult = Transformations.switchMap(
                lightInput,
                new Function<Alert, LiveData<PlaybackScheduler.ScheduleEvent>>() {
                    @Override
                    public LiveData<PlaybackScheduler.ScheduleEvent> apply(final Alert input) {
                        // Whatever alert was set, null included, is passed to schedule unchanged.
                        return lightShowRepository.schedule(input);
                    }
                });

        lightShowRepository = new PlaybackScheduler();

    }

    /**
     * Returns ScheduleEvent.LiveData object.
     *
     * @return ScheduleEvent.LiveData
     */
    public LiveData<PlaybackScheduler.ScheduleEvent> getLightResult() {
        return lightResult;
    }

    /**
     * Sends incoming trigger to schedule LightShow.
     *
     * @param trigger Received trigger info.
     */
    public void requestLightShow(final Alert trigger) {
        lightInput.setValue(trigger);
    }

    /**
     * Kills LightShow.
     */
    public void stopLightShow() {
        // Leaves lightInput untouched; lightResult changes only if the scheduler's LiveData emits
        // after the cancel.
        lightShowRepository.cancel();
    }

}
