/*
 * Creates CUEToneViewModel instances already wired to the CUE data LiveData of a shared
 * CUEDataViewModel, using that view model's application.
 */
package com.selrodor.live.viewmodel;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

@Keep
public class CUEViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
    @NonNull
    private final CUEDataViewModel mDataViewModel;

    @Keep
    public CUEViewModelFactory(@NonNull CUEDataViewModel dataViewModel) {
        super(dataViewModel.getApplication());
        mDataViewModel = dataViewModel;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes, e.g. ViewModel.class, which then get a
        // CUEToneViewModel; any other class throws.
        if (modelClass.isAssignableFrom(CUEToneViewModel.class)) {
            CUEToneViewModel toneViewModel = new CUEToneViewModel(mDataViewModel.getApplication());
            // watch is called before returning, so the tone live data observes CUE data from the
            // start.
            toneViewModel.watch(mDataViewModel.getCueData());
            return (T) toneViewModel;
        }

        throw new IllegalArgumentException("Can't create instance of " + modelClass.getName());
    }
}
