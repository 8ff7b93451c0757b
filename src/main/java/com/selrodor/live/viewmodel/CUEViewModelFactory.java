/*
 * Builds CUEToneViewModel instances wired to one CUEDataViewModel's LiveData, so every tone view
 * model made by this factory reads the same cue data and tone maps.
 */
package com.selrodor.live.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.support.annotation.Keep;

@Keep
public class CUEViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {

    private final CUEDataViewModel mDataViewModel;

    @Keep
    public CUEViewModelFactory(final CUEDataViewModel dataViewModel) {
        super(dataViewModel.getApplication());

        mDataViewModel = dataViewModel;
    }

    @Override
    public <T extends ViewModel> T create(final Class<T> modelClass) {
        // Any class that CUEToneViewModel can be assigned to passes, ViewModel itself included;
        // every other class throws.
        if (modelClass.isAssignableFrom(CUEToneViewModel.class)) {

            final CUEToneViewModel viewModel = new CUEToneViewModel(mDataViewModel.getApplication());
            viewModel.bindSources(mDataViewModel.getCueData(), mDataViewModel.getLightShowMaps(), mDataViewModel.getSelfieCamMaps(), mDataViewModel.getTriviaGameMaps());

            return (T) viewModel;
        }

        throw new IllegalArgumentException("Can't create instance of " + modelClass.getName());

    }

}
